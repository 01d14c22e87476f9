/*
 * Lets the user draw a geo fence polygon on a Google Map for one group, name it and send it to the
 * server. Each map tap adds a point to the GeoFence, the PolygonOptions and a new marker, and the
 * polygon is redrawn. The clear button resets all three. The add button opens a dialog for the
 * name, and saving checks the name, the point count and the group id. It then posts the fence in
 * an AsyncTask with a progress bar shown, and tells CreateGeoFenceListener on success. Every
 * lifecycle callback is forwarded to the MapView, which needs them to work.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import dalnevo.httphelper.HttpResponse;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.GeoFence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreateGeoFenceFragment extends Fragment {

    private MapView mMapView;
    private Toolbar mToolBar;

    /**
     * The polygon drawn most recently; it is removed before each redraw so that only one outline
     * is on the map.
     */
    private Polygon mPolygon;
    /**
     * Builds up every tapped point in order; each redraw adds the whole set to the map again.
     */
    private PolygonOptions mPolygonOptions;
    private MarkerOptions mMarkerOptions;
    /**
     * Holds every marker placed on the map so that clearGeoFence can remove them.
     */
    private List<Marker> mMarkers = new ArrayList<>();

    private GeoFence mGeoFence;
    /**
     * Must be above 0 for saveGeoFence to send the fence.
     */
    private int mGroupID;

    private CreateGeoFenceListener mListener;

    private ProgressBar mProgressBar;

    //fragment null constructor (required)
    public CreateGeoFenceFragment() {
    }

    //Static constructor
    public static CreateGeoFenceFragment newInstance(int groupID, CreateGeoFenceListener listener){
        // The group id is put into the arguments as well as the field, so it survives recreation;
        // the listener is only set on the instance.
        CreateGeoFenceFragment createGeoFenceFragment = new CreateGeoFenceFragment();
        createGeoFenceFragment.mGroupID = groupID;
        createGeoFenceFragment.mListener = listener;
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        createGeoFenceFragment.setArguments(args);

        return createGeoFenceFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Uses the field value as the default when the key is absent.
        if (getArguments() != null)
            mGroupID = getArguments().getInt("groupID", mGroupID);

        // The options and an empty fence are created here, before any view exists, so they persist
        // when the view is destroyed and rebuilt; taps after that add to the same fence.
        initPolyOptions();
        initMarkerOptions();
        initGeoFence();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_creategeofence, container, false);

        //Setup toolbar and mapview
        mMapView = (MapView) v.findViewById(R.id.mapView);
        mToolBar = (Toolbar)v.findViewById(R.id.toolbar);
        mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);

        // Clearing affects only the map and the in-memory fence; nothing is sent to the server.
        v.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearGeoFence();
            }
        });
        v.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = createGeoFenceDialog();
                // Asks for the soft keyboard to show with the dialog, so the name field can be
                // typed into at once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initToolBar();

        // The MapView's onCreate must run, with the saved state, before getMapAsync; initMapView
        // does that first.
        initMapView(savedInstanceState);

        //Get map async
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // Taps are accepted only after the map is ready; earlier taps do not reach
                // addLocationToGeoFence.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        addLocationToGeoFence(googleMap, latLng);
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // This callback and the ones after it forward each fragment lifecycle event to the
        // MapView; each skips the call once mMapView has been set to null.
        if(mMapView!=null)
            mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mMapView!=null)
            mMapView.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mMapView!=null)
            mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mMapView!=null)
            mMapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mMapView!=null)
            mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mMapView!=null)
            mMapView.onResume();
    }

    @Override
    public void onDestroyView() {
        // Destroys the map with the view and nulls the field, so the later onDestroy, and any
        // other callback, skips the MapView.
        if(mMapView!=null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMapView!=null)
            mMapView.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //Init toolbar
    private void initToolBar(){
        try {
            // Same as the chat fragment's toolbar setup: a host that is not an AppCompatActivity,
            // or a null activity, is only logged.
            AppCompatActivity compatActivity = (AppCompatActivity)getActivity();
            compatActivity.setSupportActionBar(mToolBar);
            ActionBar actionBar = compatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            Log.e(CreateGeoFenceFragment.class.getSimpleName(), e.toString());
        }
    }

    //Init mapview
    private void initMapView(Bundle bundle){
        // Passes the saved state, which onSaveInstanceState filled through the MapView, back to
        // it. Initializer failures are only logged.
        mMapView.onCreate(bundle);
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            Log.e(CreateGeoFenceFragment.class.getSimpleName(), e.toString());
        }
    }

    //Creates a geo fence object with an empty list of locations
    private void initGeoFence(){
        // Replaces the fence with a new empty one, which drops both the points and the
        // description.
        mGeoFence = new GeoFence();
        mGeoFence.mLocations=new ArrayList<>();
    }

    //Creates the polygon options and sets it's defaults
    private void initPolyOptions(){
        mPolygonOptions = new PolygonOptions();
        mPolygonOptions.strokeColor(Color.RED);
        // Red outline with a translucent fill; the options are recreated on clear, which also
        // empties their point list.
        mPolygonOptions.fillColor(Color.parseColor("#51000000"));
    }

    //Creates the marker options
    private void initMarkerOptions(){
        mMarkerOptions = new MarkerOptions();
    }

    //Add location to geofence
    private void addLocationToGeoFence(GoogleMap googleMap, LatLng latLng){
        //Null check
        if(googleMap==null || latLng ==null)  return;

        //Add location to geo fence
        mGeoFence.mLocations.add(latLng);

        //Add it to polygon options
        mPolygonOptions.add(latLng);

        //If a polygon is already on the map, remove it
        if(mPolygon!=null)
            mPolygon.remove();

        //Add poly options to map (auto generates polygon)
        mPolygon = googleMap.addPolygon(mPolygonOptions);

        //Add a marker for this point
        mMarkerOptions.position(latLng);
        // Whole-method flow: the point goes into the fence and the options, and the polygon is
        // drawn again from all points. For example, the third tap removes the two-point outline
        // and draws a triangle. The marker options object is shared, so only its position changes
        // before each marker is added.
        mMarkers.add(googleMap.addMarker(mMarkerOptions));
    }

    //Removes all locations from geofence
    private void clearGeoFence(){

        //Clear out the geo fence
        initGeoFence();

        //Clear out the poly options
        initPolyOptions();

        //Clear out the polygon
        if(mPolygon!=null)
            mPolygon.remove();

        //Clear out the markers
        if(mMarkers!=null) {
            // Removes each marker from the map; the list itself keeps the removed markers.
            for (Marker marker : mMarkers) {
                marker.remove();
            }
        }
    }

    /**
     * Shown while the save request runs. If the fragment is detached, the null activity exception
     * is caught and logged.
     */
    private void displayProgressBar(){
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            Log.e(CreateGeoFenceFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Called from onPostExecute on every outcome, so the bar never stays visible after a request
     * finishes.
     */
    private void hideProgressBar(){
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            Log.e(CreateGeoFenceFragment.class.getSimpleName(), e.toString());
        }
    }

    private Dialog createGeoFenceDialog(){
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog is rebuilt on each click of the add button and returned for the caller to
        // show.
        builder.setTitle(R.string.dialog_creategeofence_title);
        builder.setMessage(R.string.dialog_creategeofence_body);

        final EditText editTextGeoFenceName = new EditText(getContext());
        editTextGeoFenceName.setHint(R.string.hint_sitecode);
        // Pre-fills the field with the description from the last save attempt, so a failed save
        // can be retried without typing the name again.
        editTextGeoFenceName.setText(mGeoFence.mDescription);

        builder.setView(editTextGeoFenceName);

        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The description is stored before validation, so even a rejected name is kept for
                // the next dialog.
                mGeoFence.mDescription = editTextGeoFenceName.getText().toString();
                saveGeoFence();
            }
        });

        // A null listener makes Cancel simply close the dialog without saving.
        builder.setNegativeButton(R.string.button_cancel, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    //Validate the geo fence and save it in the background
    private void saveGeoFence(){
        // Checks run in order and the first failure shows its toast. For example, an empty name
        // with two points reports only the missing name.
        if(mGeoFence != null){
            //Validate the geo fence
            if (mGeoFence.mDescription.isEmpty()) {
                ToastWrapper.displayMessage(getActivity(), R.string.message_creategeofence_fail_noname, Toast.LENGTH_LONG);
            }
            else if (mGeoFence.mLocations.size() < 3) {
                // A polygon needs at least three points, so three taps are the minimum accepted.
                ToastWrapper.displayMessage(getActivity(), R.string.message_creategeofence_fail_notenoughpoints, Toast.LENGTH_LONG);
            }
            else if (mGroupID <= 0) {
                ToastWrapper.displayMessage(getActivity(), R.string.message_creategeofence_fail_invalidgroup, Toast.LENGTH_LONG);
            }

            //Geo fence is valid. Send it to the server.
            else {
                // Gives the task the fragment's own fence object, not a copy, so a clear during
                // the request replaces mGeoFence but leaves the task's reference unchanged.
                new createGeoFence(SessionManager.getAuthKey(getContext()), mGroupID, mGeoFence).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class createGeoFence extends AsyncTask<JSONObject, String, Integer> {

        /**
         * Shadows the outer fields so that the request uses the values captured when it was
         * started.
         */
        private GeoFence mGeoFence;
        private String mSessionKey;
        private int mGroupID;

        createGeoFence(String sessionKey, int groupID, GeoFence geoFence){
            this.mSessionKey=sessionKey;
            this.mGroupID=groupID;
            this.mGeoFence=geoFence;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground starts.
            displayProgressBar();
        }

        //Returns 0 on success, 1 on a failed request, otherwise the server's error code
        @Override
        protected Integer doInBackground(JSONObject... params) {
            try {
                // Builds the request body from the session key, group and fence and posts it. A
                // missing "success" or "error" key throws, and that exception is caught below and
                // turned into 1.
                JSONObject jsonObject = MessageBuilder.createGeoFence(mSessionKey, mGroupID, mGeoFence);
                HttpResponse httpWrapper = HttpWrapper.doJSONPost(URLManager.getWebUserURL(), jsonObject);
                final JSONObject response = httpWrapper.getResponseJSON();
                if (response == null)
                    return 1;
                else if (response.getBoolean("success"))
                    return 0;
                else
                    return response.getInt("error");

            } catch (Exception e) {
                Log.e(CreateGeoFenceFragment.class.getSimpleName(), e.toString());
                // Any exception in building, sending or parsing the request is treated as a failed
                // request.
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);

            hideProgressBar();

            // Only 0 counts as success; every other code shows the same generic failure toast.
            if(errorCode==0) {
                ToastWrapper.displayMessage(getActivity(), R.string.message_creategeofence_success, Toast.LENGTH_SHORT);
                if (mListener != null)
                    mListener.onGeoFenceCreated();
            }
            else{
                ToastWrapper.displayMessage(getActivity(), R.string.message_creategeofence_fail, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Implemented by the host to learn that the server accepted the fence; it is called on the UI
     * thread after the success toast.
     */
    public interface CreateGeoFenceListener{
        void onGeoFenceCreated();
    }
}
