/*
 * Downloads one image with a caller-supplied JSON request, optionally caches it by type, and shows
 * it in an ImageView while a progress bar is displayed. The caller builds the task, may set an
 * ImageDownloadListener, then calls loadImage with the request, which arrives as params[0] in
 * doInBackground. onPostExecute shows the result, rounded and zoomable if asked, unless the view's
 * tag names another file; on failure it shows a type-specific placeholder, and in every case it
 * hides the progress bar. The view and progress bar are held by weak references.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageLoad extends AsyncTask<JSONObject, String, Bitmap> {
    /**
     * Type codes select the cache area in doInBackground and the placeholder in onPostExecute.
     */
    public static final int AGENDA = 3;
    public static final int CHATGROUPPICTURE = 4;
    public static final int GROUPPICTURE = 5;
    public static final int MESSAGE = 2;
    public static final int POI = 6;
    public static final int POST = 1;
    private Context mContext;

    private String mFileName;
    private ImageDownloadListener mListener;
    /**
     * When set, bitmaps are wrapped in RoundImage instead of being set directly; this applies to
     * placeholders too.
     */
    private boolean mRoundedImage;
    ///Type of image
    private int mType;
    ///URL to load from
    private String mUrl;
    ///Whether an image should be stored
    private boolean mStore;
    ///Whether an imageview can zoom
    private boolean mZoomEnabled;

    private WeakReference<ProgressBar> mWeakRefProgress;
    private WeakReference<ImageView> mWeakRefImage;

    public ImageLoad(String url, ImageView imgView, ProgressBar pb, String fileName, int type, boolean store, boolean zoomEnabled, boolean roundedImage) {
        mContext = imgView.getContext();
        mWeakRefImage = new WeakReference<>(imgView);
        mWeakRefProgress = new WeakReference<>(pb);
        mFileName = fileName;
        mUrl = url;
        mStore = store;
        mType = type;
        mZoomEnabled = zoomEnabled;
        mRoundedImage = roundedImage;
    }

    /**
     * Set this before loadImage; onPostExecute reads the listener only after a successful
     * download.
     */
    public void setImageDownloadListener(ImageDownloadListener listener) {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(JSONObject... params) {
        // Only the first parameter is read, so execute must receive at least one request object.
        Bitmap image = HttpWrapper.fetchImage(mUrl, params[0]).getResponseBitmap();
        if (image != null && mStore) {
            // A type with no case here, such as an unknown code, is fetched and shown but not
            // cached.
            switch (mType) {
                case POST:
                    FileCacher.savePostPicture(mContext, mFileName, image);
                    break;
                case MESSAGE:
                    FileCacher.saveMessagePicture(mContext, mFileName, image);
                    break;
                case AGENDA:
                    FileCacher.saveAgendaPicture(mContext, mFileName, image);
                    break;
                case CHATGROUPPICTURE:
                    FileCacher.saveChatGroupPicture(mContext, mFileName, image);
                    break;
                case GROUPPICTURE:
                    FileCacher.saveGroupPicture(mContext, mFileName, image);
                    break;
                case POI:
                    FileCacher.savePOIPicture(mContext, mFileName, image);
                    break;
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
                // A tag naming another file means the view was reused for a different image
                if (imgView.getTag() != null && !imgView.getTag().equals(mFileName)) {
                    imgView.setVisibility(View.GONE);
                } else {
                    imgView.setVisibility(View.VISIBLE);
                    if (mRoundedImage) {
                        imgView.setImageDrawable(new RoundImage(result));
                    } else
                        imgView.setImageBitmap(result);
                    if (mZoomEnabled) {
                        // A new attacher is made each time an image is set; update makes it
                        // recompute for the new drawable.
                        PhotoViewAttacher attacher = new PhotoViewAttacher(imgView);
                        attacher.update();
                    }
                }
            }
            // Fires even when the view is gone or was hidden by a tag mismatch, so the listener
            // hears of every successful download.
            if (mListener != null) {
                mListener.imageDownloaded(result, mFileName);
            }
        } else {
            ImageView imgView = mWeakRefImage.get();
            if (imgView != null) {
                int resourceID;
                // Group-type images fall back to the group icon; every other type gets the
                // no-image drawable.
                if (mType == GROUPPICTURE || mType == CHATGROUPPICTURE)
                    resourceID = R.drawable.icon_groups;
                else
                    resourceID = R.drawable.no_image;
                Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), resourceID);
                if (mRoundedImage) {
                    imgView.setImageDrawable(new RoundImage(image));
                } else
                    imgView.setImageBitmap(image);
            }
        }
        // Runs after both the success and the failure branch, so the progress bar is hidden either
        // way.
        ProgressBar pb = mWeakRefProgress.get();
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }

    public void loadImage(JSONObject json) {
        // Plain execute uses AsyncTask's serial executor, unlike the thread-pool executor the icon
        // loaders use, so these downloads run one after another.
        execute(json);
    }

    public interface ImageDownloadListener {
        void imageDownloaded(Bitmap result, String fileName);
    }
}
