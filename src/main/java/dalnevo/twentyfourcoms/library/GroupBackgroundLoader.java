/*
 * Loads a group's background picture off the main thread and shows it in an ImageView.
 * doInBackground tries three sources in order: the bitmap already held on the Group, the file
 * cache, then a server fetch. A fetched image is saved to the cache when the store-files setting
 * is on. onPostExecute sets the image and keeps it on the Group so that later binds skip the
 * lookup; the Group and the view are held weakly, so the task does nothing if the view has gone.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import dalnevo.twentyfourcoms.library.model.Group;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class GroupBackgroundLoader extends AsyncTask<JSONObject, String, Bitmap> {
    private Context mContext;
    private String mFileName;
    private String mUrl;
    private boolean mStore;
    private WeakReference<Group> mWeakRefGroup;
    private WeakReference<ImageView> mWeakRefImage;

    public GroupBackgroundLoader(Group obj, ImageView imgView) {
        mContext = imgView.getContext();
        mWeakRefImage = new WeakReference<>(imgView);
        mWeakRefGroup = new WeakReference<>(obj);
        // The file name comes from the group ID, e.g. ID 42 gives bg_42.jpeg, and serves as both
        // cache key and server file name; Locale.US keeps the digits ASCII.
        mFileName = String.format(Locale.US, "bg_%d.jpeg", obj.mGroupID);
        mStore = SettingsManager.getStoreFiles(mContext);
        mUrl = URLManager.getGroupPictureURL();
    }

    @Override
    protected Bitmap doInBackground(JSONObject... params) {
        Bitmap image;
        Group grp = mWeakRefGroup.get();
        if (grp != null && grp.mBackgroundImage != null) {
            image = grp.mBackgroundImage;
        } else {
            image = loadImageFromCache();
            if (image == null) {
                // The request body is built from the auth key and file name; a null bitmap here
                // means the fetch failed, and null is returned, so the view is left unchanged.
                image = HttpWrapper.fetchImage(mUrl, MessageBuilder.getFile(SessionManager.getAuthKey(mContext), mFileName)).getResponseBitmap();
                if (image != null && mStore) {
                    storeImage(image);
                }
            }
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (result != null) {
            ImageView imgView = mWeakRefImage.get();
            if (imgView != null) {
                imgView.setImageBitmap(result);
                Group ref = mWeakRefGroup.get();
                if (ref != null) {
                    ref.mBackgroundImage = result;
                }
            }
        }
    }

    private Bitmap loadImageFromCache() {
        return FileCacher.getGroupPicture(mContext, mFileName);
    }

    private void storeImage(Bitmap image) {
        FileCacher.saveGroupPicture(mContext, mFileName, image);
    }
}
