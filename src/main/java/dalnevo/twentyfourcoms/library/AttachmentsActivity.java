/*
 * Shows attachments in a swipeable pager, starting at the page given in the intent extras. The
 * list is handed over beforehand through the static setter, and the activity closes when it is
 * missing or empty. Pages are built on demand by the adapter. Image attachments come from the
 * local file cache when present; otherwise they are downloaded with a progress bar. Either way the
 * image is then made zoomable with PhotoViewAttacher. Other attachments get an empty VideoView.
 * The type extra chooses between the POI and post cache and URL, and any value other than the POI
 * type is treated as a post.
 */
package dalnevo.twentyfourcoms.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import dalnevo.twentyfourcoms.library.model.Attachment;

import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class AttachmentsActivity extends Activity {
	/**
	 * Intent extra keys for the starting page index and the attachment type (ATTACHMENT_TYPE_POI
	 * or ATTACHMENT_TYPE_POST).
	 */
	public static final String FIELD_POSITION = "position";
	public static final String FIELD_TYPE = "type";
	
	/**
	 * Alias for attachment type POI
	 */
	public static final int ATTACHMENT_TYPE_POI = 2;
	/**
	 * Alias for attachment type Post
	 */
	public static final int ATTACHMENT_TYPE_POST = 1;
	
	/**
	 * Static so it can be set before launch, and shared by every instance.
	 */
	private static List<Attachment> mAttachments;
	private LayoutInflater mInflater;
	/**
	 * Read once from the settings and passed to each downloader.
	 */
	private boolean mStoreFiles;
	/**
	 * Used when the intent carries no extras at all.
	 */
	private int mAttachmentType = ATTACHMENT_TYPE_POST;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_attachments);
		
		ViewPager page = (ViewPager)findViewById(R.id.viewPager);
		mInflater = getLayoutInflater();
		mStoreFiles = SettingsManager.getStoreFiles(this);
		
		int position = 0;
		
		// Retrieve the intent extras
		Bundle extras = getIntent().getExtras();
        if(extras != null){
        	// getInt gives 0 for a missing key. Extras without a type therefore give type 0, and
        	// that takes the post branch in attachmentToView.
        	position = extras.getInt(FIELD_POSITION);
        	mAttachmentType = extras.getInt(FIELD_TYPE);
        }
        	
		// Checked only after the extras are read; an empty list closes the activity before any
		// adapter is set.
		if(mAttachments == null || mAttachments.size() == 0){
			finish();
			return;
		}
		
		ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter();
		page.setAdapter(adapter);
		page.setCurrentItem(position);
	}
	
	public static synchronized void setAttachments(List<Attachment> attachment) {
		mAttachments = attachment;
	}
	
	private class ScreenSlidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mAttachments.size();
		}

		@Override
		public boolean isViewFromObject(View container, Object obj) {
			// Each page object is its own view, so an identity compare is enough.
			return container == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Builds a fresh view each time a page is created, so cached images are reloaded and
			// uncached ones are downloaded again after a page is destroyed.
			View v = attachmentToView(mAttachments.get(position));
			container.addView(v, 0);
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Destroyed pages are detached from the pager.
			container.removeView((View) object);
		}
	}
	
	private View attachmentToView(Attachment attachment){
		View v = null;
		
		if(attachment.isImage()){
			v = mInflater.inflate(R.layout.view_displayimage, null);
			
			final ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
			
			Bitmap image;
			if (mAttachmentType == ATTACHMENT_TYPE_POI) {
				image = FileCacher.getPOIPicture(this, attachment.mServerFileName);
			} else {
				image = FileCacher.getPostPicture(this, attachment.mServerFileName);
			}
			
			final ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
			
			// On a cache miss the image is downloaded, authenticated with the session key. The
			// listener fills the ImageView and enables zoom.
			if(image == null){
				// Download picture
				ImageLoadNoImageView imageLoader;
				
				if (mAttachmentType == ATTACHMENT_TYPE_POI) {
					imageLoader = new ImageLoadNoImageView(URLManager.getPOIAttachmentURL(), progressBar, attachment.mServerFileName, ImageLoadNoImageView.POI, mStoreFiles);
				} else {
					imageLoader = new ImageLoadNoImageView(URLManager.getPostAttachmentURL(), progressBar, attachment.mServerFileName, ImageLoadNoImageView.POST, mStoreFiles);
				}
				
				imageLoader.setImageDownloadListener(new ImageLoadNoImageView.ImageDownloadListener() {
					
					@Override
					public void imageDownloaded(Bitmap bitmap, String filename) {
						try {
							imageView.setImageBitmap(bitmap);
							new PhotoViewAttacher(imageView);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				imageLoader.loadImage(SessionManager.getAuthKey(this));
			}else{
				// On a cache hit no download runs, so the progress bar is hidden right away.
				progressBar.setVisibility(View.GONE);
				imageView.setImageBitmap(image);				
				new PhotoViewAttacher(imageView);
			}
		}else{
			// Non-image attachments get an empty video view
			v = new VideoView(this);
		}
		
		return v;
	}
}
