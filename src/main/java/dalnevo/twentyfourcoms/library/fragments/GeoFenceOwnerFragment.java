/*
 * Shows one geofence as a polygon on a map, lists a group's trackers, and lets the user link or
 * unlink each tracker to that geofence through web requests. onViewCreated draws the polygon once
 * the map is ready, attaches the adapter and calls loadTrackers. A successful tracker load hands
 * the trackers to the adapter and then starts the link load. Toggling a tracker in the adapter
 * starts a create or remove task, whose result updates the shared mGeoFenceLinks list and
 * refreshes the adapter. The hosted MapView receives each fragment lifecycle call it needs,
 * guarded by a null check.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.JSONMessageParser;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.TrackerGeoFenceAdapter;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.GeoFenceLink;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoFenceOwnerFragment extends Fragment {

    /**
     * The geofence whose polygon is drawn and whose mGeoFenceID goes into every link request; when
     * it is null, onMapReady returns without drawing.
     */
    private GeoFence mGeoFence;
    /**
     * The group whose trackers are listed; its mGroupID is read in onCreateView and in every
     * request, so it must be set before the view is created.
     */
    private Group mGroup;

    private Toolbar mToolBar;
    private MapView mMapView;
    private RecyclerView mRecyclerViewTrackers;
    private ProgressBar mProgressBar;

    /**
     * The same list objects are passed to the adapter's constructor. This field is never
     * reassigned; the tracker task keeps its own list of the same name.
     */
    private List<Tracker> mTrackers = new ArrayList<>();
    /**
     * The create and remove tasks change this list in place and then call notifyDataSetChanged on
     * the adapter.
     */
    private List<GeoFenceLink> mGeoFenceLinks = new ArrayList<>();

    private TrackerGeoFenceAdapter mTrackerAdapter;

    /**
     * The geofence and group are stored straight into the new instance's fields, so they are
     * available in onCreateView without reading any arguments.
     */
    public static GeoFenceOwnerFragment newInstance(GeoFence geoFence, Group group) {
        GeoFenceOwnerFragment frag = new GeoFenceOwnerFragment();
        frag.mGeoFence = geoFence;
        frag.mGroup = group;
        return frag;
    }

    //region Fragment lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not receive the toolbar's home item in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_geofenceowner, container, false);
        mMapView = (MapView) v.findViewById(R.id.mapView);
        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);
        mRecyclerViewTrackers = (RecyclerView) v.findViewById(R.id.recyclerViewTrackers);
        // A RecyclerView lays out no rows until it has a layout manager; this one gives a vertical
        // list.
        mRecyclerViewTrackers.setLayoutManager(new LinearLayoutManager(getContext()));
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        // The listener sends each toggle to the network: enabling a tracker starts
        // createGeoFenceLink and disabling it starts removeGeoFenceLink. The adapter is built here
        // so it exists before onViewCreated attaches it.
        mTrackerAdapter = new TrackerGeoFenceAdapter(getContext(), new TrackerGeoFenceAdapter.TrackerGeoFenceLinkAdapterListener() {
            @Override
            public void onEnableTracker(Tracker tracker, boolean enable) {
                if (enable) {
                    setGeoFenceLink(tracker);
                } else {
                    deleteGeoFenceLink(tracker);
                }
            }
        }, mGroup, mTrackers, mGeoFenceLinks);


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolBar();
        // The MapView must get onCreate before getMapAsync is called on it, so this step comes
        // before the callback is registered.
        initMapView(savedInstanceState);

        // The callback runs later, once the map is ready, so drawing does not block view creation.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                if (mGeoFence == null){
                    return;
                }

                // Vertices are added in the order of mLocations, and the polygon is closed between
                // the last and the first point.
                PolygonOptions polyOptions = new PolygonOptions();
                for (LatLng point : mGeoFence.mLocations) {
                    polyOptions.add(point);
                }
                polyOptions.strokeColor(Color.RED);
                polyOptions.fillColor(Color.parseColor("#51000000"));

                googleMap.addPolygon(polyOptions);

                // Centres the camera on the geofence, with a zoom level worked out from the screen
                // width in pixels so the whole shape fits across the display.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mGeoFence.getCenter(), mGeoFence.getZoomLevel(getResources().getDisplayMetrics().widthPixels)));
            }
        });

        // Attaching the adapter before loadTrackers means the rows appear as soon as setTrackers
        // is called.
        mRecyclerViewTrackers.setAdapter(mTrackerAdapter);
        loadTrackers();
    }

    @Override
    public void onDestroyView() {
        // Destroying and nulling the map here makes the later onDestroy and any lifecycle
        // forwarding skip it, so the MapView is destroyed only once.
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Reaches the MapView only if onDestroyView did not already destroy and clear it.
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    /**
     * This and the overrides below pass the matching lifecycle call on to the MapView, which
     * depends on its host for these calls. The null check covers the periods before onCreateView
     * and after onDestroyView.
     */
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
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button. super is still called and its result
        // is returned, so the item is not marked as consumed here.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Misc methods
    private void displayProgressDialog() {
        // All tasks share this one progress bar, so the first task to finish hides it even while
        // another is still running. Exceptions are printed and swallowed so a task callback never
        // fails here.
        try {
            mProgressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgressDialog() {
        try {
            mProgressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the load chain, which ends with the link load. THREAD_POOL_EXECUTOR lets these tasks
     * run in parallel instead of on AsyncTask's single serial queue.
     */
    private void loadTrackers(){
        getTrackers getTrackers = new getTrackers(SessionManager.getAuthKey(getContext()), mGroup.mGroupID);
        getTrackers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called only from the tracker task's success path, so links are fetched after the adapter
     * already holds the trackers.
     */
    private void loadGeoFenceLinks(){
        getGeoFenceLinks getGeoFenceLinks = new getGeoFenceLinks(SessionManager.getAuthKey(getContext()), mGroup.mGroupID, mGeoFence.mGeoFenceID);
        getGeoFenceLinks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The geofence and group IDs are read from the fragment fields when the toggle happens, not
     * when the adapter was built.
     */
    private void setGeoFenceLink(Tracker tracker) {
        createGeoFenceLink setGeoFenceLink = new createGeoFenceLink(SessionManager.getAuthKey(getContext()), mGroup.mGroupID, mGeoFence.mGeoFenceID, tracker.mTrackerID);
        setGeoFenceLink.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void deleteGeoFenceLink(Tracker tracker) {
        removeGeoFenceLink removeGeoFenceLink = new removeGeoFenceLink(SessionManager.getAuthKey(getContext()), mGroup.mGroupID, mGeoFence.mGeoFenceID, tracker.mTrackerID);
        removeGeoFenceLink.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //endregion

    //region Init UI
    private void initToolBar(){
        try {
            // If the host is not an AppCompatActivity the cast throws ClassCastException; the
            // catch prints it and the toolbar is left without an up arrow.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(mToolBar);
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMapView(Bundle savedInstanceState){
        // The saved state goes to the MapView so it can restore its own camera and map state.
        mMapView.onCreate(savedInstanceState);

        // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Web service methods

    /**
     * Gets a list of all trackers for a group
     */
    private class getTrackers extends AsyncTask<JSONObject, String, Integer> {

        /**
         * Filled on the background thread and read in onPostExecute, which runs after
         * doInBackground; it stays null when the request fails.
         */
        private List<Tracker> mTrackers;

        private String mSessionKey;
        private int mGroupID;

        getTrackers(String SessionKey, int GroupID) {
            this.mSessionKey = SessionKey;
            this.mGroupID = GroupID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            displayProgressDialog();
        }

        @Override
        protected Integer doInBackground(JSONObject... strings) {

            try {
                // Result codes: 0 means success, 1 means a null response or any exception, and any
                // other value is the server's "error" field. For example
                // {"success":false,"error":5} returns 5 and shows the failure toast.
                JSONObject responseJSON = HttpWrapper.doJSONPost(URLManager.getAppUserURL(),
                        MessageBuilder.createGetTrackers(mSessionKey, mGroupID)).getResponseJSON();

                if (responseJSON == null) {
                    return 1;
                }

                if (responseJSON.getBoolean("success")) {
                    JSONArray trackers = responseJSON.getJSONArray("data");

                    mTrackers = new ArrayList<>();

                    for (int i = 0; i < trackers.length(); i++) {
                        // Entries the parser returns as null are skipped. For example, three
                        // entries with one unparsable give two trackers.
                        Tracker tracker = JSONMessageParser.parseTracker(trackers.getJSONObject(i));
                        if (tracker != null) {
                            mTrackers.add(tracker);
                        }
                    }

                    return 0;

                } else {
                    return responseJSON.getInt("error");
                }

            } catch (Exception e) {
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            hideProgressDialog();

            try {
                if (errorCode == 0) {
                    // The trackers are set first and then the link load is started, so links
                    // always arrive at an adapter that already has its tracker rows.
                    mTrackerAdapter.setTrackers(mTrackers);
                    loadGeoFenceLinks();
                } else {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_gettrackers_failed, Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                // Any exception while updating the adapter shows the same failure toast as a
                // server error.
                ToastWrapper.displayMessage(getActivity(), R.string.message_gettrackers_failed, Toast.LENGTH_LONG);
                e.printStackTrace();
            }

        }
    }


    /**
     * Gets the GeoFence links for a Group and GeoFence.
     */
    private class getGeoFenceLinks extends AsyncTask<JSONObject, String, Integer> {

        /**
         * Holds the parsed links for onPostExecute; it is a new list, separate from the fragment's
         * mGeoFenceLinks.
         */
        private List<GeoFenceLink> mLinks;
        private String mSessionKey;
        private int mGroupID;
        private int mGeoFenceID;

        getGeoFenceLinks(String SessionKey, int GroupID, int GeoFenceID) {
            this.mSessionKey = SessionKey;
            this.mGroupID = GroupID;
            this.mGeoFenceID = GeoFenceID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            displayProgressDialog();
        }

        @Override
        protected Integer doInBackground(JSONObject... strings) {

            try {
                JSONObject responseJSON = HttpWrapper.doJSONPost(URLManager.getWebUserURL(),
                        MessageBuilder.createGetGeoFenceLinks(mSessionKey, mGeoFenceID, mGroupID)).getResponseJSON();

                if (responseJSON == null) {
                    return 1;
                }

                if (responseJSON.getBoolean("success")) {
                    JSONArray jsonLinks = responseJSON.getJSONArray("data");
                    mLinks = new ArrayList<>();

                    for (int i = 0; i < jsonLinks.length(); i++) {
                        // As with trackers, links the parser returns as null are dropped from the
                        // result.
                        GeoFenceLink link = JSONMessageParser.parseGeoFenceLink(jsonLinks.getJSONObject(i));
                        if (link != null) {
                            mLinks.add(link);
                        }
                    }

                    return 0;

                } else {
                    return responseJSON.getInt("error");
                }

            } catch (Exception e) {
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            hideProgressDialog();

            try {
                if (errorCode == 0) {
                    if (mTrackerAdapter != null) {
                        // The adapter gets the freshly parsed list; the null check covers a load
                        // that finishes before onCreateView has built the adapter.
                        mTrackerAdapter.setGeoFenceLinks(mLinks);
                    }
                } else {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_getgeofencelinks_failed, Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastWrapper.displayMessage(getActivity(), R.string.message_getgeofencelinks_failed, Toast.LENGTH_LONG);
            }

        }
    }

    /**
     * Creates a link between a GeoFence and a Tracker.
     */
    private class createGeoFenceLink extends AsyncTask<JSONObject, String, Integer> {

        private String mSessionKey;
        private int mGroupID;
        private int mTrackerID;
        private int mGeoFenceID;

        /**
         * Parameter order is group, geofence, then tracker; setGeoFenceLink passes its arguments
         * in that order.
         */
        createGeoFenceLink(String SessionKey, int GroupID, int GeoFenceID, int TrackerID) {
            this.mSessionKey = SessionKey;
            this.mGroupID = GroupID;
            this.mTrackerID = TrackerID;
            this.mGeoFenceID = GeoFenceID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            displayProgressDialog();
        }

        @Override
        protected Integer doInBackground(JSONObject... strings) {

            try {
                JSONObject responseJSON = HttpWrapper.doJSONPost(URLManager.getWebUserURL(),
                        MessageBuilder.createGeoFenceLink(mSessionKey, mGeoFenceID, mGroupID, mTrackerID)).getResponseJSON();

                if (responseJSON == null) {
                    return 1;
                }

                if (responseJSON.getBoolean("success")) {
                    return 0;
                } else {
                    return responseJSON.getInt("error");
                }

            } catch (Exception e) {
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            hideProgressDialog();

            try {
                if (errorCode == 0) {
                    // Instead of fetching the links again, the new link is built from the task's
                    // own IDs and appended to the shared list, so the adapter can show the tracker
                    // as linked at once.
                    GeoFenceLink link = new GeoFenceLink();
                    link.mGroupID = mGroupID;
                    link.mTrackerID = mTrackerID;
                    link.mGeoFenceID = mGeoFenceID;
                    mGeoFenceLinks.add(link);

                    if (mTrackerAdapter != null) {
                        mTrackerAdapter.notifyDataSetChanged();
                    }

                    // The success toast is shown even when the adapter is null.
                    ToastWrapper.displayMessage(getActivity(), R.string.message_creategeofencelink_success, Toast.LENGTH_LONG);
                } else {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_creategeofencelink_failed, Toast.LENGTH_LONG);
                }

            } catch (Exception e) {
                e.printStackTrace();
                ToastWrapper.displayMessage(getActivity(), R.string.message_creategeofencelink_failed, Toast.LENGTH_LONG);
            }

        }
    }


    /**
     * Removes a link between a GeoFence and a Tracker.
     */
    private class removeGeoFenceLink extends AsyncTask<JSONObject, String, Integer> {

        private String mSessionKey;
        private int mGroupID;
        private int mTrackerID;
        private int mGeoFenceID;

        /**
         * Same argument order as createGeoFenceLink: group, geofence, then tracker.
         */
        removeGeoFenceLink(String SessionKey, int GroupID, int GeoFenceID, int TrackerID) {
            this.mSessionKey = SessionKey;
            this.mGroupID = GroupID;
            this.mTrackerID = TrackerID;
            this.mGeoFenceID = GeoFenceID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            displayProgressDialog();
        }

        @Override
        protected Integer doInBackground(JSONObject... strings) {

            try {
                JSONObject responseJSON = HttpWrapper.doJSONPost(URLManager.getWebUserURL(),
                        MessageBuilder.removeGeoFenceLink(mSessionKey, mGeoFenceID, mGroupID, mTrackerID)).getResponseJSON();

                if (responseJSON == null) {
                    return 1;
                }

                if (responseJSON.getBoolean("success")) {
                    return 0;
                } else {
                    return responseJSON.getInt("error");
                }

            } catch (Exception e) {
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            hideProgressDialog();

            try {
                if (errorCode == 0) {

                    GeoFenceLink linkToRemove = null;

                    // The search does not stop at the first match, so the last matching link is
                    // chosen. With duplicates, each successful removal removes only one of them.
                    for (GeoFenceLink link : mGeoFenceLinks) {
                        if (link.mGeoFenceID == mGeoFenceID &&
                                link.mTrackerID == mTrackerID &&
                                link.mGroupID == mGroupID) {
                            linkToRemove = link;
                        }
                    }

                    if (linkToRemove != null) {
                        // Removes by reference, using the exact object found above.
                        mGeoFenceLinks.remove(linkToRemove);

                        if (mTrackerAdapter != null) {
                            mTrackerAdapter.notifyDataSetChanged();
                        }
                    }

                    // The success toast appears even when no matching local link was found,
                    // because the server has already confirmed the removal.
                    ToastWrapper.displayMessage(getActivity(), R.string.message_deletegeofencelink_success, Toast.LENGTH_LONG);

                } else {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_deletegeofencelink_failed, Toast.LENGTH_LONG);
                }

            } catch (Exception e) {
                ToastWrapper.displayMessage(getActivity(), R.string.message_deletegeofencelink_failed, Toast.LENGTH_LONG);
                e.printStackTrace();
            }

        }
    }

    //endregion
}
