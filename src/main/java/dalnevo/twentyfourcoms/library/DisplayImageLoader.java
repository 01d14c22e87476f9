/*
 * Loads a bitmap into an image view off the main thread, trying in turn the bitmap already held by
 * a DisplayImage object, the file cache for the given type, and finally a download from the URL
 * chosen by that type. The constructor clears the view and picks the URL, doInBackground finds the
 * bitmap, and onPostExecute shows it and hands it back to the DisplayImage object so the next load
 * comes from memory. The view and that object are held weakly, so a load whose view is gone is
 * dropped.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DisplayImageLoader extends AsyncTask<JSONObject, String, Bitmap> {
	/**
	 * Type codes choose both the download URL and which cache directory is read and written; any
	 * other value downloads from the post URL but has no cache, so it is fetched every time.
	 */
	public static final int POST = 1, MESSAGE = 2, AGENDA = 3;
	
	private Context mContext;
	private WeakReference<ImageView> mWeakRefImage;
	private WeakReference<DisplayImage>  mWeakRefObjWithDisplayImage;
	private String mUrl;
	private String mFileName;
	private boolean mStore;
	private int mType;
	
	public DisplayImageLoader(DisplayImage objectWithDisplayImage, Context context, ImageView imageView, String filename, int type, boolean store) {
		super();
		mContext = context;
		mWeakRefImage = new WeakReference<ImageView>(imageView);
		if(imageView != null)
			imageView.setImageBitmap(null);
		mWeakRefObjWithDisplayImage = new WeakReference<DisplayImage>(objectWithDisplayImage);
		mFileName = filename;
		mStore = store;
		mType = type;
		
		switch(mType){
		case POST:
			mUrl = URLManager.getPostAttachmentURL();
			break;
		case MESSAGE:
			mUrl = URLManager.getChatMessageAttachmentURL();
			break;
		case AGENDA:
			mUrl = URLManager.getAgendaAttachmentURL();
			break;
		default:
			mUrl = URLManager.getPostAttachmentURL();
		}
	}

	@Override
	protected Bitmap doInBackground(JSONObject... params) {
		Bitmap imageBitmap = null;
		//check cache first
		DisplayImage objWithDisplayImage = mWeakRefObjWithDisplayImage.get();
		
		if(objWithDisplayImage != null && objWithDisplayImage.getDisplayImage() != null)
		    imageBitmap = objWithDisplayImage.getDisplayImage();
		else{//image not found in memory, check on disc
			imageBitmap = loadImageFromCache();
			if(imageBitmap == null){//image not found on disc, download from website
				// The execute arguments are not used; the request body is built here from the
				// session's auth key and the file name.
				imageBitmap = HttpWrapper.fetchImage(mUrl, MessageBuilder.getFile(SessionManager.getAuthKey(mContext), mFileName)).getResponseBitmap();
				if(imageBitmap != null && mStore){//image succesfully downloaded
					storeImage(imageBitmap);
				}
			}
		}
		
		return imageBitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		
		if(bitmap != null){
			ImageView imageView = mWeakRefImage.get();
			if(imageView != null){
				imageView.setImageBitmap(bitmap);
				DisplayImage objWithDisplayImage = mWeakRefObjWithDisplayImage.get();
				// The memory copy is set only when the view still exists, so a load whose view was
				// dropped leaves the object unchanged.
				if(objWithDisplayImage != null)
					objWithDisplayImage.setDisplayImage(bitmap);
			}
		}
	}
	
	private Bitmap loadImageFromCache(){
		Bitmap imageBitmap = null;
		switch(mType){
		case POST:
			imageBitmap = FileCacher.getPostPicture(mContext, mFileName);
			break;
		case MESSAGE:
			imageBitmap = FileCacher.getMessagePicture(mContext, mFileName);
			break;
		case AGENDA:
			imageBitmap = FileCacher.getAgendaPicture(mContext, mFileName);
			break;
		}
		return imageBitmap;
	}
	
	private void storeImage(Bitmap imageBitmap){
		switch(mType){
		case POST:
			FileCacher.savePostPicture(mContext, mFileName, imageBitmap);
			break;
		case MESSAGE:
			FileCacher.saveMessagePicture(mContext, mFileName, imageBitmap);
			break;
		case AGENDA:
			FileCacher.saveAgendaPicture(mContext, mFileName, imageBitmap);
			break;
		}
	}
}
