/*
 * Loads a profile, group or chat-group picture for any ProfilePicture owner off the main thread
 * and shows it in an ImageView. The constructor fixes the file name (thumbnail or full), the
 * server URL and the cache area from the owner's type. doInBackground tries the bitmap held on the
 * owner, then the type's file cache, then the network, where a non-empty external ID switches the
 * fetch to a public picture URL. A failed server fetch falls back to a bundled default drawable,
 * and onPostExecute sets the image and stores it back on the weakly held owner.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class IconLoader extends AsyncTask<JSONObject, String, Bitmap> {
    private Context mContext;
    /**
     * Null or empty selects the server fetch; any other value selects the external picture URL.
     */
    private String mFaceBookID;
    private String mFileName;
    private String mUrl;
    private boolean mStore;
    private int mType;
    private WeakReference<ImageView> mWeakRefImage;
    private WeakReference<ProfilePicture> mWeakRefObjWithProfilePicture;

    public IconLoader(ProfilePicture obj, ImageView imgView, boolean thumbnail, String fbID) {
        mContext = imgView.getContext();
        mWeakRefImage = new WeakReference<>(imgView);
        mWeakRefObjWithProfilePicture = new WeakReference<>(obj);
        mFaceBookID = fbID;
        // Thumbnail and full images get distinct names, e.g. identifier 7 gives thumb_7.jpeg or
        // 7.jpeg, so both can sit in one cache.
        if (thumbnail)
            mFileName = String.format(Locale.US, "thumb_%d.jpeg", obj.getIdentifier());
        else
            mFileName = String.format(Locale.US, "%d.jpeg", obj.getIdentifier());

        mStore = SettingsManager.getStoreFiles(mContext);
        mType = obj.getType();
        // Type: 1 = profile picture, 2 = group picture, 3 = chat group picture
        switch (mType) {
            case ProfilePicture.USER_PROFILE:
                mUrl = URLManager.getProfilePictureURL();
                break;
            case ProfilePicture.GROUP_PICTURE:
                mUrl = URLManager.getGroupPictureURL();
                break;
            case ProfilePicture.CHAT_GROUP_PICTURE:
                mUrl = URLManager.getChatGroupPictureURL();
                break;
            default:
                // With an unknown type the URL is empty, the cache lookup returns null, and
                // storing is skipped.
                mUrl = "";
                break;
        }
    }

    @Override
    protected Bitmap doInBackground(JSONObject... params) {
        Bitmap image;
        ProfilePicture profReference = mWeakRefObjWithProfilePicture.get();
        // A bitmap already on the owner wins, so re-binding the same owner skips both disk and
        // network.
        if (profReference != null && profReference.getProfilePicture() != null) {
            image = profReference.getProfilePicture();
        } else {
            image = loadImageFromCache();
            if (image == null) {
                if (mFaceBookID == null || mFaceBookID.isEmpty()) {
                    image = HttpWrapper.fetchImage(mUrl, MessageBuilder.getFile(SessionManager.getAuthKey(mContext), mFileName)).getResponseBitmap();
                    if (image != null && mStore) {
                        storeImage(image);
                    }

                    // The default is applied only on the server path; if the external fetch
                    // returns null, onPostExecute leaves the view unchanged.
                    if (image == null) {
                        int resourceID;
                        // Group and chat-group pictures share the group icon; every other type,
                        // including unknown ones, gets the default profile picture.
                        if (mType == ProfilePicture.CHAT_GROUP_PICTURE || mType == ProfilePicture.GROUP_PICTURE)
                            resourceID = R.drawable.icon_groups;
                        else
                            resourceID = R.drawable.defaultprofilepicture;
                        // Decoded here on the background thread, so the main thread only sets the
                        // result.
                        image = BitmapFactory.decodeResource(mContext.getResources(), resourceID);
                    }
                } else {
                    // The raw ID fills %s; the stored copy is saved under mFileName, so later
                    // loads find it in the cache by identifier, not by external ID.
                    image = HttpWrapper.fetchImage(String.format("https://graph.facebook.com/%s/picture?type=small", mFaceBookID)).getResponseBitmap();
                    if (image != null && mStore) {
                        storeImage(image);
                    }
                }
            }
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // Default bitmaps reach this point too, so the owner keeps the default image and later
        // binds reuse it instead of retrying the fetch.
        if (result != null) {
            ImageView imgView = mWeakRefImage.get();
            if (imgView != null) {
                imgView.setImageBitmap(result);
                ProfilePicture profReference = mWeakRefObjWithProfilePicture.get();
                if (profReference != null) {
                    profReference.setProfilePicture(result);
                }
            }
        }
    }

    private Bitmap loadImageFromCache() {
        Bitmap image;
        // Uses the same type-to-area mapping as storeImage, so an image saved under one type is
        // found again under that type.
        switch (mType) {
            case ProfilePicture.USER_PROFILE:
                image = FileCacher.getProfilePicture(mContext, mFileName);
                break;
            case ProfilePicture.GROUP_PICTURE:
                image = FileCacher.getGroupPicture(mContext, mFileName);
                break;
            case ProfilePicture.CHAT_GROUP_PICTURE:
                image = FileCacher.getChatGroupPicture(mContext, mFileName);
                break;
            default:
                image = null;
                break;
        }
        return image;
    }

    private void storeImage(Bitmap image) {
        // There is no default case, so pictures of unknown types are never cached.
        switch (mType) {
            case ProfilePicture.USER_PROFILE:
                FileCacher.saveProfilePicture(mContext, mFileName, image);
                break;
            case ProfilePicture.GROUP_PICTURE:
                FileCacher.saveGroupPicture(mContext, mFileName, image);
                break;
            case ProfilePicture.CHAT_GROUP_PICTURE:
                FileCacher.saveChatGroupPicture(mContext, mFileName, image);
                break;
        }
    }
}
