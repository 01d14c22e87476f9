package dalnevo.twentyfourcoms.library.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.model.GeoFence;

/**
 * Read-only map of a geofence for users who do not own it, with a marker at the given location
 * (e.g. where a geofence alarm was raised) when there is one.
 */
public class GeoFenceFragment extends Fragment {

    private GeoFence mGeoFence;
    private LatLng mLocation;

    private Toolbar mToolBar;
    private MapView mMapView;

    /**
     * @param geoFence the geofence to display
     * @param location position to mark on the map, or null for none
     */
    public static GeoFenceFragment newInstance(GeoFence geoFence, LatLng location) {
        GeoFenceFragment frag = new GeoFenceFragment();
        frag.mGeoFence = geoFence;
        frag.mLocation = location;
        return frag;
    }

    //region Fragment lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so this fragment receives the toolbar's home (up) item in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_geofence, container, false);
        mMapView = (MapView) v.findViewById(R.id.mapView);
        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolBar();
        initMapView(savedInstanceState);

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                if (mGeoFence == null){
                    return;
                }

                PolygonOptions polyOptions = new PolygonOptions();
                for (LatLng point : mGeoFence.mLocations) {
                    polyOptions.add(point);
                }
                polyOptions.strokeColor(Color.RED);
                polyOptions.fillColor(Color.parseColor("#51000000"));

                googleMap.addPolygon(polyOptions);

                if (mLocation != null) {
                    googleMap.addMarker(new MarkerOptions().position(mLocation));
                }

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mGeoFence.getCenter(), mGeoFence.getZoomLevel(getResources().getDisplayMetrics().widthPixels)));
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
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
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Init UI
    private void initToolBar(){
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(mToolBar);
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (mGeoFence != null)
                    actionBar.setTitle(mGeoFence.mDescription);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMapView(Bundle savedInstanceState){
        mMapView.onCreate(savedInstanceState);

        // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion
}
