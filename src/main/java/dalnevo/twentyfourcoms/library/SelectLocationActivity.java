/*
 * A map screen that holds one chosen location in mLocation and returns it to the caller. The
 * location comes from saved state if there is any, and otherwise from the launch intent's extras.
 * It is shown as a single marker that a map tap replaces, and the confirm item returns it or shows
 * a toast when nothing has been chosen. MapView needs every activity lifecycle call forwarded to
 * it, so each override passes its call on after the super call. The map arrives asynchronously,
 * which is why the starting marker and the tap handler are set up in onMapReady.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Lets the user pick a location by tapping the map. Optional double extras "latitude" and
 * "longitude" give the starting location; the confirm action returns the chosen location under
 * the same keys with RESULT_OK (read it with parseResult).
 */
public class SelectLocationActivity extends AppCompatActivity
{
    /**
     * The launch intent, the result intent and parseResult all use these keys, so a returned
     * result can be passed straight in as the next launch's starting point.
     */
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String STATE_LOCATION = "state_location";

    private MapView mMapView;
    private Toolbar mToolBar;
    private Marker mMarker;
    private LatLng mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selectlocation);

        mMapView = (MapView) findViewById(R.id.mapView);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);

        // Saved state takes precedence over the intent, so a tap made before a configuration
        // change is kept and not reset to the starting extras.
        if (savedInstanceState != null)
        {
            mLocation = savedInstanceState.getParcelable(STATE_LOCATION);
        }
        else
        {
            mLocation = parseResult(getIntent());
        }

        initToolBar();
        // The MapView gets its onCreate with the saved bundle before the map is requested below.
        initMapView(savedInstanceState);

        mMapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(final GoogleMap googleMap)
            {
                // When a location is already known, it gets a marker and the camera jumps to it at
                // zoom 15. Otherwise the camera stays at the map's default view.
                if (mLocation != null)
                {
                    setLocation(googleMap, mLocation);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocation, 15.0F));
                }
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
                {
                    @Override
                    public void onMapClick(LatLng latLng)
                    {
                        // Each tap replaces the previous choice, and setLocation also updates
                        // mLocation, so confirm returns the last tap.
                        setLocation(googleMap, latLng);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mMapView != null)
            mMapView.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (mMapView != null)
            mMapView.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (mMapView != null)
            mMapView.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // mLocation goes into the same bundle as the MapView's state and is read back in onCreate
        // under STATE_LOCATION; a null location is stored as null.
        outState.putParcelable(STATE_LOCATION, mLocation);
        if (mMapView != null)
            mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mMapView != null)
            mMapView.onLowMemory();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_selectlocation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // Up behaves like back: the activity finishes without calling setResult, so the caller
            // gets no location.
            onBackPressed();
        }
        else if (itemId == R.id.menu_confirm)
        {
            confirmLocation();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The location returned by this activity
     *
     * @param data result intent
     * @return the location, or null when there is none
     */
    public static LatLng parseResult(Intent data)
    {
        // Both extras must be present. If either is missing the result is null, so the 0 defaults
        // below are never returned as a real location at 0,0.
        if (data == null || !data.hasExtra(LATITUDE) || !data.hasExtra(LONGITUDE))
        {
            return null;
        }
        return new LatLng(data.getDoubleExtra(LATITUDE, 0), data.getDoubleExtra(LONGITUDE, 0));
    }

    private void initToolBar()
    {
        setSupportActionBar(mToolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initMapView(Bundle bundle)
    {
        mMapView.onCreate(bundle);
        try
        {
            // A failure here is only logged, and the screen still opens.
            MapsInitializer.initialize(this);
        }
        catch (Exception e)
        {
            Log.e(SelectLocationActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Keeps one marker, on the chosen location
     */
    private void setLocation(GoogleMap googleMap, LatLng latLng)
    {
        mLocation = latLng;
        if (mMarker != null)
        {
            mMarker.remove();
        }
        // The old marker is removed first, so the map never shows more than one marker at a time.
        mMarker = googleMap.addMarker(new MarkerOptions().position(latLng));
    }

    private void confirmLocation()
    {
        // Null when neither the extras nor a tap has given a location; the activity stays open.
        if (mLocation == null)
        {
            ToastWrapper.displayMessage(this, R.string.message_selectlocation_nolocation, Toast.LENGTH_SHORT);
            return;
        }
        Intent result = new Intent();
        // Stored as doubles under the same keys that parseResult reads back with getDoubleExtra.
        result.putExtra(LATITUDE, mLocation.latitude);
        result.putExtra(LONGITUDE, mLocation.longitude);
        setResult(RESULT_OK, result);
        finish();
    }
}
