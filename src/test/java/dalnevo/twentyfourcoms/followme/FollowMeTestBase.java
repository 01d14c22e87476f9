package dalnevo.twentyfourcoms.followme;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import dalnevo.geohash.MessageFactory;
import dalnevo.twentyfourcoms.AppTestBase;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.TwentyFourLocationService;
import dalnevo.twentyfourcoms.library.fragments.GroupOverviewFragment;
import replacement.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Follow-me helpers: the location service as the system runs it, the map's markers, the More page
 * and another device reporting a tracker's position.
 */
abstract class FollowMeTestBase extends AppTestBase {
    private ServiceController<TwentyFourLocationService> mService;
    private int mFixes;

    @After
    public void stopLocationService() {
        if (mService != null)
            mService.destroy();
    }

    /** Creates the location service once the app has started it, as the system would. */
    protected TwentyFourLocationService locationService() throws Exception {
        if (mService == null) {
            waitFor("the location service to be started", () -> shadowOf(mApp).getNextStartedService() != null);
            mService = Robolectric.buildService(TwentyFourLocationService.class).create();
        }
        return mService.get();
    }

    /** A GPS fix of the device, this accurate in metres, delivered to the service's location requests. */
    protected void simulateFix(double latitude, double longitude, float accuracy) throws Exception {
        // positions go up once the app knows its tracker and holds the location socket
        waitFor("the location socket", () -> SessionManager.geTrackerID(mApp) > 0 && mServer.locationLinks() > 0);
        LocationManager manager = (LocationManager) locationService().getSystemService(Context.LOCATION_SERVICE);
        // the service asks for one fix at a time, at 1 s (the open map asks every 5 s for display only)
        waitFor("the service to ask for a fix", () -> {
            for (ShadowLocationManager.RoboLocationRequest request : shadowOf(manager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER))
                if (request.getIntervalMillis() == 1000)
                    return true;
            return false;
        });
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // fixes a minute apart, so the 1 s request takes each of them
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++mFixes));
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Another device reports a tracker's position over the location socket, as the app does. */
    protected static void sendFix(int trackerID, double latitude, double longitude) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", ReplacementServer.LOCATION_PORT)) {
            socket.getOutputStream().write(MessageFactory.createLocationMessage(trackerID, "", latitude, longitude, 50, false));
            // the acknowledgement comes once the server has taken the position
            socket.getInputStream().read();
        }
    }

    /** Shows the navigation tab holding a page of this type and returns that page. */
    protected static Fragment navigationTab(FragmentActivity main, Class<? extends Fragment> type) {
        ViewPager pager = navigation(main).getView().findViewById(R.id.viewpager);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
        for (int i = 0; i < pages.getCount(); i++)
            if (type.isInstance(pages.getItem(i)))
                pager.setCurrentItem(i, false);
        idle();
        return pages.getItem(pager.getCurrentItem());
    }

    /** Opens the row with this title on the navigation's More page and returns the page shown. */
    protected static Fragment openMorePage(FragmentActivity main, int titleID) {
        openMore(main, titleID);
        return shown(main);
    }

    /** Opens a group from the Groups tab, shows its tab with this title and returns that page. */
    protected static Fragment openGroupTab(FragmentActivity main, String group, int titleID) throws Exception {
        RecyclerView groups = navigationTab(main, GroupOverviewFragment.class).getView().findViewById(R.id.recyclerViewGroups);
        waitFor("the group " + group, () -> row(groups, R.id.textViewGroupName, group) != null);
        click(row(groups, R.id.textViewGroupName, group));
        ViewPager tabs = shown(main).getView().findViewById(R.id.viewpager);
        for (int i = 0; i < tabs.getAdapter().getCount(); i++)
            if (main.getString(titleID).equals(tabs.getAdapter().getPageTitle(i)))
                tabs.setCurrentItem(i, false);
        idle();
        assertEquals(main.getString(titleID), tabs.getAdapter().getPageTitle(tabs.getCurrentItem()));
        return ((FragmentStatePagerAdapter) tabs.getAdapter()).getItem(tabs.getCurrentItem());
    }

    /** The row of a list whose text view shows this text, laid out as the screen would; or null. */
    protected static View row(RecyclerView list, int textID, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textID)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    /** A tap on a view at x, y (a map takes it as a click there). */
    protected static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static GoogleMap map(SupportMapFragment fragment) {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        return map[0];
    }

    protected static GoogleMap map(MapView view) {
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(googleMap -> map[0] = googleMap);
        return map[0];
    }

    /** Whether the map has a marker within about 10 m of the position. */
    protected static boolean hasMarker(GoogleMap map, double latitude, double longitude) {
        for (LatLng position : map.getMarkerPositions().values())
            if (near(position, latitude, longitude))
                return true;
        return false;
    }

    protected static boolean near(LatLng position, double latitude, double longitude) {
        return position != null && Math.abs(position.latitude - latitude) < 1e-4 && Math.abs(position.longitude - longitude) < 1e-4;
    }
}
