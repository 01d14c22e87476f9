/*
 * Shows one point of interest, supplied through the static setter before launch, as a title, a
 * description, a swipeable pager of media thumbnails, a list of other attachments and a map marker
 * at its location. onCreate binds the views, sets up the toolbar and the MapView, and then
 * poiToInterface fills everything from the static POI. Each lifecycle callback is forwarded to the
 * MapView, because an embedded MapView needs these calls to work. Tapping a thumbnail opens
 * AttachmentsActivity at that index. Tapping an attachment row opens the cached file in a viewer,
 * or starts a download if the file is not cached.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.POI;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class POIActivity extends AppCompatActivity {


    /**
     * Static, so it is shared by every instance and survives between launches until replaced. A
     * new process starts with it null, which makes onCreate finish at once.
     */
    private static POI mPOI;

    private Toolbar mToolBar;
    private TextView mTextViewTitle;
    private TextView mTextViewDescription;
    private ViewPager mViewPagerImages;
    private LinearLayout mLayoutAttachments;
    private View mViewLabelAttachments;
    private MapView mMapView;
    private DownloadTask mDownloadTask;

    private List<Attachment> mMediaAttachments;
    private List<Attachment> mMiscAttachments;

    private boolean mStoreImages;
    private String mPOIImagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mPOI == null) {
            finish();
            return;
        }

        // FLAG_SECURE stops screenshots and blanks this screen in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_poi);

        // Read once here and passed to every ImageLoad that this screen creates for thumbnails.
        mStoreImages = SettingsManager.getStoreFiles(this);
        // Base address used for both thumbnail loading and attachment downloads.
        mPOIImagePath = URLManager.getPOIAttachmentURL();

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mTextViewTitle = (TextView) findViewById(R.id.textViewTitle);
        mTextViewDescription = (TextView) findViewById(R.id.textViewDescription);
        mViewPagerImages = (ViewPager) findViewById(R.id.pagerMedia);
        mLayoutAttachments = (LinearLayout) findViewById(R.id.layoutAttachments);
        mViewLabelAttachments = findViewById(R.id.layoutAttachmentsLabel);
        mMapView = (MapView) findViewById(R.id.mapViewLocation);

        mTextViewTitle.setTypeface(Fonts.getBoldFont());
        mTextViewDescription.setTypeface(Fonts.getRegularFont());


        // Order matters: initMapView gives the MapView its onCreate call before poiToInterface
        // reaches displayLocation and calls getMapAsync.
        initToolBar();
        initMapView(savedInstanceState);
        poiToInterface();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow enabled in initToolBar only closes this screen. The call still falls
        // through to super.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

        // The views are never bound when onCreate finishes early, so each forwarding callback
        // checks for null. onDestroy, for example, still runs after that early finish.
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }


    /**
     * Must be called before starting the activity. Otherwise onCreate finds null, or finds the
     * previously shown POI.
     */
    public static synchronized void setPOI(POI poi) {
        mPOI = poi;
    }


    /**
     * Any failure while installing the toolbar is logged and swallowed, so the rest of the screen
     * still loads.
     */
    private void initToolBar() {
        try {
            setSupportActionBar(mToolBar);
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ext) {
            ext.printStackTrace();
        }
    }


    private void poiToInterface() {

        if (mPOI != null) {

            // The media list is dereferenced below without a null check, so getMediaAttachments
            // must return a list. The misc list may be null.
            mMediaAttachments = mPOI.getMediaAttachments();
            mMiscAttachments = mPOI.getMiscAttachments();

            //Media Attachments
            if (mMediaAttachments.size() > 0) {
                // The adapter reads mMediaAttachments directly, so the page count is that list's
                // size.
                ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter();
                mViewPagerImages.setAdapter(adapter);
            } else {
                mViewPagerImages.setVisibility(View.GONE);
            }

            // Misc Attachments
            if (mMiscAttachments != null && mMiscAttachments.size() > 0) {
                mLayoutAttachments.setVisibility(View.VISIBLE);

                // One inflated row is appended for each attachment, in list order.
                for (final Attachment attachment : mMiscAttachments) {
                    mLayoutAttachments.addView(attachmentToView(attachment));
                }
            } else {
                mLayoutAttachments.setVisibility(View.GONE);
                // The label is hidden as well, so no empty heading is shown.
                mViewLabelAttachments.setVisibility(View.GONE);
            }

            mTextViewTitle.setText(mPOI.mTitle);
            mTextViewDescription.setText(mPOI.mDescription);

            displayLocation();
        }
    }


    /**
     * Builds one pager page. The thumbnail name is "thumb_" plus the server file name, so "a.jpg"
     * is looked up as "thumb_a.jpg" in the local cache. On a cache miss, ImageLoad requests that
     * file with the session auth key and fills this ImageView later. The position is copied into a
     * final local so the click listener can capture it.
     */
    private ImageView attachmentToImageView(int position, final Attachment attachment) {
        ImageView imageView = new ImageView(this);
        final int finalPosition;

        finalPosition = position;

        String filename = "thumb_" + attachment.mServerFileName;
        Bitmap bitmap = FileCacher.getPOIPicture(this, filename);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            ImageLoad imageLoad = new ImageLoad(mPOIImagePath, imageView, null, filename, ImageLoad.POI, mStoreImages, false, false);
            imageLoad.loadImage(MessageBuilder.getFile(SessionManager.getAuthKey(this), filename));
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole media list goes to AttachmentsActivity through its static setter, and
                // the extra tells it which item to open first.
                AttachmentsActivity.setAttachments(mMediaAttachments);
                Intent attachmentsIntent = new Intent(POIActivity.this, AttachmentsActivity.class);
                attachmentsIntent.putExtra("position", finalPosition);
                attachmentsIntent.putExtra(AttachmentsActivity.FIELD_TYPE, AttachmentsActivity.ATTACHMENT_TYPE_POI);
                startActivity(attachmentsIntent);
            }
        });

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return imageView;
    }


    /**
     * Builds a row for one non-media attachment, showing its name and a type icon taken from the
     * attachment.
     */
    private View attachmentToView(final Attachment attachment) {
        final View view = getLayoutInflater().inflate(R.layout.row_attachment, null);
        ImageView imageViewAttachmentType = (ImageView) view.findViewById(R.id.imageViewAttachmentType);
        TextView textViewAttachmentName = (TextView) view.findViewById(R.id.textViewAttachmentName);

        textViewAttachmentName.setText(attachment.mFileName);
        imageViewAttachmentType.setImageResource(attachment.getFileTypeIcon());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filename = attachment.mServerFileName;
                // The cache is checked when the row is clicked, not when it is built, so a file
                // downloaded after the screen opened is found on the next tap.
                File file = FileCacher.getPostFile(POIActivity.this, filename);
                if (!file.exists()) {
                    // The download request carries the session auth key and the server file name,
                    // and uses the same base address as the thumbnails.
                    mDownloadTask = new DownloadTask(POIActivity.this, attachment, mPOIImagePath, true);
                    mDownloadTask.execute(new JSONObject[]{MessageBuilder.getFile(SessionManager.getAuthKey(POIActivity.this), attachment.mServerFileName)});
                } else {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.getAbsolutePath()));
                    // The MIME type comes from the extension alone. If the extension is unknown,
                    // this is null and the intent carries no type.
                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachment.mExtension);
                    intent.setDataAndType(Uri.fromFile(file), mimetype);
                    startActivity(intent);
                }
            }
        });

        return view;
    }


    /**
     * The saved bundle is handed to MapView.onCreate so the map can restore its own state. If
     * MapsInitializer fails, the error is logged and the screen goes on without it.
     */
    private void initMapView(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);

        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The callback runs later, once the map is ready. It drops a marker at the POI's location and
     * centres the camera there at zoom level 10. Any exception thrown while requesting the map is
     * logged.
     */
    private void displayLocation() {
        try {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.addMarker(new MarkerOptions().position(mPOI.mLocation));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPOI.mLocation, 10.0F));
                }
            });
        } catch (Exception ext) {
            ext.printStackTrace();
        }
    }


    /**
     * Creates pages on demand. Each page object is the ImageView itself, so isViewFromObject is an
     * identity check and destroyItem simply detaches that view.
     */
    private class ScreenSlidePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mMediaAttachments.size();
        }


        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((ImageView) o);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Thumbnail creation, including any network load, happens only when the pager asks for
            // this position.
            ImageView image = attachmentToImageView(position, mMediaAttachments.get(position));

            container.addView(image, 0);

            return image;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView image = (ImageView) object;
            container.removeView(image);
        }
    }
}
