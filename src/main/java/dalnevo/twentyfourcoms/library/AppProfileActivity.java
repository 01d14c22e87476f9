/*
 * Shows a vertical list of app profiles that a caller hands over beforehand through the static
 * setter, and lets the user pick one. onCreate inflates the layout and finishes at once when no
 * list was set or the list is empty; otherwise each profile becomes a row with its description and
 * a picture fetched in the background, with one-pixel separator lines between rows. Tapping a row
 * stores that profile's ID as the selected one and closes the activity. setAppProfiles must be
 * called before the activity starts, because the list lives in a static field shared by every
 * instance.
 */
package dalnevo.twentyfourcoms.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.model.AppProfile;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppProfileActivity extends Activity {

	/**
	 * Static so the list can be set before the activity exists; it keeps its value after the
	 * activity finishes.
	 */
	private static List<AppProfile> mProfiles;
	private LayoutInflater mInflater;
	private LinearLayout mLayoutAppProfiles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appprofile);
		
		mInflater = getLayoutInflater();
		
		mLayoutAppProfiles = (LinearLayout) findViewById(R.id.layoutProfiles);
		
		// With nothing to show, the activity closes without drawing any rows.
		if(mProfiles == null || mProfiles.size() == 0){
			finish();
			return;
		}
		
		displayProfiles();
	}
	
	/**
	 * Set the app profiles to be displayed.
	 * @param profiles
	 */
	public static synchronized void setAppProfiles(List<AppProfile> profiles){
		mProfiles = profiles;
	}
	
	/**
	 * Displays the app profiles
	 */
	private void displayProfiles(){
		int separatorColor = getResources().getColor(R.color.separator);
		// Full width and one pixel high, so each separator draws as a thin horizontal line.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		View view;
		
		for(int i = 0; i < mProfiles.size(); i++){
			mLayoutAppProfiles.addView(profileToView(mProfiles.get(i)));
			// Adds separators only between rows, not after the last one. For example, 3 profiles
			// give rows 0, 1 and 2 with separators after 0 and 1, for 5 child views.
			if(i < mProfiles.size() - 1){
				view = new View(this);
				view.setBackgroundColor(separatorColor);
				view.setLayoutParams(layoutParams);
		
				mLayoutAppProfiles.addView(view);
			}
		}
	}
	
	/**
	 * Converts a app profile object to a View
	 * @param profile
	 * @return
	 */
	private View profileToView(AppProfile profile){
		View v = mInflater.inflate(R.layout.row_appprofile, null);
		
		ImageView imageViewPicture = (ImageView) v.findViewById(R.id.imageViewProfileImage);
		TextView textViewDescription = (TextView) v.findViewById(R.id.textViewDescription);

		textViewDescription.setText(profile.mDescription);
		
		// The description is shown right away, and the picture appears later when the download
		// finishes.
		new fetchImage(profile.mImageName, imageViewPicture).execute();
		
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AppProfile.setSelectedAppProfile(getApplicationContext(), profile.mProfileID);
				finish();
			}
		});
		
		return v;
	}
	
	/**
	 * Downloads one profile picture off the UI thread. The weak reference keeps a pending download
	 * from holding the row's ImageView alive.
	 */
	private class fetchImage extends AsyncTask<String, String, Bitmap> {

		private String mFileName;
		private WeakReference<ImageView> mWeakRefImage;

		fetchImage(String fileName, ImageView imageView) {
			mFileName = fileName;
			mWeakRefImage = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			// Builds the URL by appending the file name to the profile picture base URL; the
			// execute arguments are not used.
			return HttpWrapper.fetchImage(URLManager.getAppProfilePictureURL() + mFileName).getResponseBitmap();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			ImageView imgView = mWeakRefImage.get();
			
			// Leaves the placeholder when the download gave no bitmap or the view has already been
			// collected.
			if (result != null && imgView != null) {
				imgView.setImageBitmap(result);
			}
		}
	}

}
