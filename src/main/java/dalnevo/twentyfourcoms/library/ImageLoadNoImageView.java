/*
 * Downloads one image in the background, optionally caches it on disk, and reports it to a
 * listener on the UI thread. The caller builds the task with a URL, a progress bar and a file
 * name, sets an optional listener, then calls loadImage once with an auth key. loadImage wraps the
 * key and file name in a request JSON that doInBackground posts. onPostExecute hides the progress
 * bar whether or not the download worked.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Loads and caches a image from a server
 * 
 */
public class ImageLoadNoImageView extends AsyncTask<JSONObject, String, Bitmap> {
    /**
     * The bar is held weakly so a finished task does not keep it alive; it may be gone by the time
     * onPostExecute runs.
     */
    private WeakReference<ProgressBar> mWeakRefProgress;
    private String mUrl;
    private Context mContext;
    private String mFileName;
    private ImageDownloadListener mListener;
    private boolean mStore;
    /**
     * One of POST, MESSAGE, AGENDA or POI. It picks the cache folder; any other value means
     * nothing is saved even when mStore is true.
     */
    private int mType;
    public static final int POST = 1;
    public static final int MESSAGE = 2;
    public static final int AGENDA = 3;
    public static final int POI = 4;

    public interface ImageDownloadListener {
        public void imageDownloaded(Bitmap image, String filename);
    }

    public void setImageDownloadListener(ImageDownloadListener listener) {
        mListener = listener;
    }

    /**
     * The progress bar must be non-null, because its context is read here and later used for the
     * file cache.
     */
    public ImageLoadNoImageView(String url, ProgressBar progress, String fileName, int type, boolean store) {
        super();
        this.mContext = progress.getContext();
        this.mWeakRefProgress = new WeakReference<ProgressBar>(progress);
        this.mFileName = fileName;
        this.mUrl = url;
        this.mStore = store;
        this.mType = type;
    }

    @Override
    protected Bitmap doInBackground(JSONObject... arg0) {
        // The request JSON passed by loadImage is the first and only argument. A null bitmap skips
        // caching and later the listener.
        Bitmap picture = HttpWrapper.fetchImage(this.mUrl, arg0[0]).getResponseBitmap();
        if (picture != null) {
            // we must store the picture!
            if (this.mStore) {
                switch (this.mType) {
                case POST:
                    FileCacher.savePostPicture(mContext, this.mFileName, picture);
                    break;
                case MESSAGE:
                    FileCacher.saveMessagePicture(mContext, this.mFileName, picture);
                    break;
                case AGENDA:
                    FileCacher.saveAgendaPicture(mContext, this.mFileName, picture);
                    break;
                case POI:
                    FileCacher.savePOIPicture(mContext, this.mFileName, picture);
                    break;
                }

            }
        }
        return picture;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A listener set after the task finishes is never called, so set it before loadImage.
        super.onPostExecute(result);
        // inform the listener
        if (result != null && mListener != null)
            mListener.imageDownloaded(result, this.mFileName);
        ProgressBar progress = mWeakRefProgress.get();
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * An AsyncTask can be executed only once, so a second call on the same instance throws instead
     * of reloading.
     */
    public void loadImage(String authKey) {
        execute(MessageBuilder.getFile(authKey, this.mFileName));
    }

}
