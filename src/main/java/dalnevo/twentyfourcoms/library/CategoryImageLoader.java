/*
 * Loads one category's picture off the main thread, trying in order the bitmap already held on the
 * Category, the file cache, and then a server fetch. The result is shown in the given ImageView.
 * Only weak references to the view and the category are kept, so the task doesn't keep a discarded
 * row alive, but the Context is held strongly. A fetched bitmap is written to the cache only when
 * the store-files setting is on, and it is saved on the Category once shown.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import dalnevo.twentyfourcoms.library.model.Category;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/**
 *
 * Task for fetching the image of a category by its categoryID
 *
 */
public class CategoryImageLoader extends AsyncTask<JSONObject, String, Bitmap> {

    /**
     * Weak references let a recycled or discarded view and category be collected while the task is
     * still running.
     */
    private WeakReference<ImageView>    mWeakRefImage;
    private WeakReference<Category>     mWeakRefCategory;
    private Context                     mContext;
    private boolean                     mStore;
    private String                      mUrl;
    private String                      mFileName;

    public CategoryImageLoader(Category category, ImageView image) {
        mContext = image.getContext();
        mWeakRefImage = new WeakReference<>(image);
        mWeakRefCategory = new WeakReference<>(category);

        // Create filename
        mFileName = String.format(Locale.US, "%d.jpeg", category.mCategoryID);

        mStore = SettingsManager.getStoreFiles(mContext);
        mUrl = URLManager.getCategoryPictureURL();
    }

    /**
     * The params are not read; all inputs come from the constructor.
     */
    @Override
    protected Bitmap doInBackground(JSONObject... params) {
        Bitmap response = null;

        // Check if category has image
        Category category = mWeakRefCategory.get();
        if (category != null) {
            if (category.mCategoryImage != null) {
                response = category.mCategoryImage;
            }
        }

        if (response == null) {
            // Load from file
            response = loadImageFromCache();
            if (response == null) {
                // Load from server
                response = HttpWrapper.fetchImage(mUrl, MessageBuilder.getFile(SessionManager.getAuthKey(mContext), mFileName)).getResponseBitmap();

                if (response != null) {
                    if (mStore) {
                        storeImage(response);
                    }
                }
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A null result leaves the view as it is.
        if (bitmap != null) {
            ImageView img = mWeakRefImage.get();
            if (img != null) {
                img.setImageBitmap(bitmap);
                // The bitmap is saved on the Category only when the view is still alive, so later
                // binds reuse it without loading.
                Category category = mWeakRefCategory.get();
                if (category != null) {
                    category.mCategoryImage = bitmap;
                }
            }
        }
    }

    private Bitmap loadImageFromCache() {
        return FileCacher.getCategoryPicture(mContext, mFileName);
    }

    private void storeImage(Bitmap image) {
        FileCacher.saveCategoryPicture(mContext, mFileName, image);
    }
}
