/*
 * Shows one tracked user, passed in beforehand through the static setter, as heading, speed and
 * altitude text, a fixed map marker and a list of linked geofences. onCreate wires up the views.
 * It then calls initMapView before displayFollowMeUser, so the MapView is created before its map
 * is requested. Last, it starts an AsyncTask that fetches the geofence links from the web service.
 * The lifecycle overrides forward each callback to the MapView, which needs them to draw and
 * release its resources. The user is kept in a static field, so every instance of the activity
 * reads the same object until the setter replaces it.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import dalnevo.twentyfourcoms.library.followme.FollowMeUser;
import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.GeoFenceLink;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowMeUserActivity extends AppCompatActivity {

    /**
     * Follow me user to display on the map when the activity is started.
     */
    private static FollowMeUser mFollowMeUser;

    private Toolbar mToolBar;

    private TextView mTextViewAltitude;
    private TextView mTextViewHeading;
    private TextView mTextViewSpeed;

    private MapView mMapView;

    private RecyclerView mRecyclerViewGeoFences;
    /**
     * Starts empty, with null for its last two arguments, and is filled in onPostExecute once the
     * geofence request succeeds.
     */
    private GeoFenceAdapter mGeoFenceAdapter;

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no user set through setFollowMeUser there is nothing to show, so the activity
        // closes before any view is assigned; this is why every lifecycle override checks mMapView
        // for null.
        if (mFollowMeUser == null) {
            finish();
            return;
        }

        // FLAG_SECURE keeps this window out of screenshots and screen recordings and blanks it in
        // the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_followmeuser);

        mMapView = findViewById(R.id.mapView);
        mToolBar = findViewById(R.id.toolbar);

        mTextViewAltitude = findViewById(R.id.textViewAltitudeData);
        mTextViewHeading = findViewById(R.id.textViewHeadingData);
        mTextViewSpeed = findViewById(R.id.textViewSpeedData);

        mRecyclerViewGeoFences = findViewById(R.id.recyclerViewGeoFences);
        mRecyclerViewGeoFences.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mGeoFenceAdapter = new GeoFenceAdapter(this, mRecyclerViewGeoFences, null, null);
        mRecyclerViewGeoFences.setAdapter(mGeoFenceAdapter);

        mProgressBar = findViewById(R.id.progressBar);

        View textViewNavigateTo = findViewById(R.id.textViewNavigate);
        View imageViewNavigateTo = findViewById(R.id.imageViewIconNavigate);

        // The navigate views get a listener only when a location exists; without one, tapping them
        // does nothing.
        if (mFollowMeUser.mLocation != null) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The coordinates are read from the static field at click time, not copied
                    // when the listener is created.
                    launchNavigationTo(mFollowMeUser.mLocation.getLatitude(), mFollowMeUser.mLocation.getLongitude());
                }
            };
            textViewNavigateTo.setOnClickListener(onClickListener);
            imageViewNavigateTo.setOnClickListener(onClickListener);
        }

        // Initialize the gui and present the data according to the data.
        initToolBar();
        // Order matters: the map view must receive onCreate before displayFollowMeUser calls
        // getMapAsync on it, and the geofence load uses mFollowMeUser, which the check above
        // guarantees is not null.
        initMapView(savedInstanceState);
        displayFollowMeUser();
        loadGeoFenceLinks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in initToolBar arrives as android.R.id.home and closes the
            // activity; the item is still passed to super afterwards.
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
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

    private void callTracker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE},
                        105);
                return;
            }
        }

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(String.format("tel:%s", "")));
        startActivity(callIntent);
    }

    private void initToolBar() {
        setSupportActionBar(mToolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow whose click onOptionsItemSelected handles.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        invalidateOptionsMenu();
    }

    /**
     * Set the follow me user to present. The activity will display the user when it is created.
     *
     * @param followMeUser The FollowMeUser object to display in the activity.
     */
    public static synchronized void setFollowMeUser(FollowMeUser followMeUser) {
        // Must be called before the activity is started, because onCreate finishes at once when
        // this is null; the value stays set after the activity closes.
        mFollowMeUser = followMeUser;
    }

    /**
     * Fill the fields with the displayable data and show the location on the map.
     */
    private void displayFollowMeUser() {
        if (mFollowMeUser != null) {
            mTextViewHeading.setText(mFollowMeUser.getHeadingString());
            mTextViewSpeed.setText(mFollowMeUser.getSpeedString());
            mTextViewAltitude.setText(mFollowMeUser.getAltitudeString());
            if (mFollowMeUser.mLocation != null) {
                // The map is delivered asynchronously on the main thread; the marker sits at the
                // user's position at zoom 15, and all gestures are disabled so the map acts as a
                // fixed preview.
                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        final LatLng location = new LatLng(mFollowMeUser.mLocation.getLatitude(), mFollowMeUser.mLocation.getLongitude());
                        final MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(location);
                        googleMap.addMarker(markerOptions);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0F));
                        googleMap.getUiSettings().setAllGesturesEnabled(false);
                    }
                });
            }
            else{
                // Without a location the map is removed from the layout instead of showing an
                // empty map.
                mMapView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Initialize the map view so it can be used in the activity.
     *
     * @param savedInstanceState A Bundle containing the saved instance state.
     */
    private void initMapView(Bundle savedInstanceState) {
        // MapView.onCreate has to receive the saved state before the map is used; a failure of
        // MapsInitializer is only logged, so the screen still opens.
        mMapView.onCreate(savedInstanceState);
        try {

            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start a navigation to the given location.
     */
    private void launchNavigationTo(double latitude, double longitude) {

        // The destination goes into the daddr parameter, for example latitude 52.1 and longitude
        // 5.3 give daddr=52.1,5.3, which a maps app or the browser opens as a route to that point.
        Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?&daddr="
                        + String.valueOf(latitude) + ","
                        + String.valueOf(longitude)));
        startActivity(navigationIntent);
    }

    private void loadGeoFenceLinks() {
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        getGeoFenceLinks getGeoFenceLinks = new getGeoFenceLinks(SessionManager.getAuthKey(this), mFollowMeUser.mTrackerID, mProgressBar);
        getGeoFenceLinks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
    }

    /**
     * Posts a request for the tracker's geofence links and resolves each link to a GeoFence held
     * in the local data source. The result code is 0 on success, 1 when there is no response or
     * anything throws, and otherwise the server's error value.
     */
    private class getGeoFenceLinks extends AsyncTask<JSONObject, String, Integer> {

        private List<GeoFence> mGeoFences;
        private String mSessionKey;
        private int mTrackerID;
        private ProgressBar mProgressBar;

        getGeoFenceLinks(String sessionKey, int trackerID, ProgressBar progressBar){
            mSessionKey = sessionKey;
            mTrackerID = trackerID;
            mProgressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mProgressBar != null){
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            Integer errorCode;
            try {
                JSONObject response = HttpWrapper.doJSONPost(URLManager.getWebUserURL(),
                        MessageBuilder.createGetGeoFenceLinksOfTracker(mSessionKey, mTrackerID)).getResponseJSON();
                if(response == null){
                    errorCode = 1;
                }
                else {
                    if(response.getBoolean("success")) {
                        JSONArray dataArray = response.getJSONArray("data");
                        mGeoFences = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            // A link that fails to parse, or whose geofence ID is not found
                            // locally, is skipped, so the list can be shorter than the returned
                            // array.
                            GeoFenceLink geoFenceLink = JSONMessageParser.parseGeoFenceLink(dataArray.getJSONObject(i));
                            TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(FollowMeUserActivity.this);
                            if (geoFenceLink != null) {
                                GeoFence geoFence = dataSource.getGeoFence(geoFenceLink.mGeoFenceID);
                                if (geoFence != null) {
                                    mGeoFences.add(geoFence);
                                }
                            }
                        }
                        errorCode = 0;
                    }
                    else{
                        // When success is false the server's error field becomes the result; if
                        // that field is missing, getInt throws and the catch turns the result into
                        // 1.
                        errorCode = response.getInt("error");
                    }
                }
            } catch (Exception e) {
                errorCode = 1;
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                if(mProgressBar != null){
                    mProgressBar.setVisibility(View.GONE);
                }
                // This runs on the UI thread; mGeoFences is assigned only on the success path, so
                // it is read only when the result is 0.
                if (result == 0) {
                    if(mGeoFenceAdapter != null){
                        mGeoFenceAdapter.setValues(mGeoFences);
                    }
                } else {
                    ToastWrapper.displayMessage(FollowMeUserActivity.this, R.string.message_getgeofencelinks_failed, Toast.LENGTH_LONG);
                }
            }
            catch(Exception e){
                // Any exception while updating the views is logged and reported with the same
                // failure toast as a failed request.
                e.printStackTrace();
                ToastWrapper.displayMessage(FollowMeUserActivity.this, R.string.message_getgeofencelinks_failed, Toast.LENGTH_LONG);
            }
        }
     }
}
