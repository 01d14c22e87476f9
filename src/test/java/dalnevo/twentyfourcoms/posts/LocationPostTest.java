/*
 * Tests posts set to be received on location. A post at a point is seeded, ANNA's app is started,
 * and the location service the app asked to start is built by hand with Robolectric. Fixes are
 * then fed in through the shadow LocationManager. Only a fix that is close enough and accurate
 * enough makes the post appear in the list and raises a notification. The service controller is
 * kept in a field so stopService can destroy it after each test.
 */
package dalnevo.twentyfourcoms.posts;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SettingsManager;
import dalnevo.twentyfourcoms.library.TwentyFourLocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A post placed "receive on location" is shown once the device comes within its geofence
 * (the LBS setting on, its default).
 */
public class LocationPostTest extends PostsTestBase {

    private ServiceController<TwentyFourLocationService> mService;
    private LocationManager mLocationManager;
    /**
     * Counts the fixes given so far, so their timestamps can be spaced apart.
     */
    private int mFixes;

    @After
    public void stopService() {
        // Still null when a test failed before the service was built.
        if (mService != null)
            mService.destroy();
    }

    /** Admin's post at the crossing, to be received there; Anna's app with the location service running. */
    private RecyclerView startNearCrossing() throws Exception {
        JSONObject seed = seed();
        addPost(seed, 1, "Mind the step", "The kerb at the crossing is broken.").put("receiveOnLocation", true)
                .put("location", new JSONObject().put("latitude", 52.080).put("longitude", 5.100));
        mServer.reset(seed.toString());
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        RecyclerView list = openPosts(main);
        waitForRow(list, "Streetlight broken");
        // The app only asks for the service to start. The test takes that intent, checks that it
        // names the location service, and creates the service from it.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(TwentyFourLocationService.class.getName(), start.getComponent().getClassName());
        mService = Robolectric.buildService(TwentyFourLocationService.class, start).create();
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        return list;
    }

    /** Waits for the service to ask for a fix, then gives it this one. */
    private void fix(double latitude, double longitude, float accuracy) throws Exception {
        // A fix is delivered only to registered listeners, so this waits until the service has
        // asked for updates.
        waitFor("a location request", () -> !shadowOf(mLocationManager).getLocationUpdateListeners().isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // A second apart at least, as the request asks
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++mFixes * 2000000000L);
        shadowOf(mLocationManager).simulateLocation(location);
        idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void postShownWhenEnteringItsGeofence() throws Exception {
        RecyclerView list = startNearCrossing();
        // The post is not listed before any fix; receive-on-location posts stay hidden until the
        // device is at the post's location.
        assertNull(row(list, "Mind the step"));
        // About 11 m north and 14 m east of the post, with 10 m accuracy.
        fix(52.0801, 5.1002, 10);
        waitForRow(list, "Mind the step");
        // Reads the notification posted under ID 2 and checks that its title and text name the
        // group.
        Notification shown = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(mApp.getString(R.string.gcm_newreport_title), shadowOf(shown).getContentTitle());
        assertEquals("There is a new post in Neighbourhood Watch North at your location", shadowOf(shown).getContentText());
    }

    @Test
    public void fixesOutsideOrInaccurateShowNothing() throws Exception {
        // Set before the service is built, so the service starts with this interval.
        SettingsManager.setLocationInterval(mApp, 3);
        RecyclerView list = startNearCrossing();
        int before = notifications().size();
        // The first fix is 0.01 degrees north, about 1.1 km away and outside the fence. The second
        // is at the right spot but only 150 m accurate.
        fix(52.0900, 5.1002, 10);
        fix(52.0801, 5.1002, 150);
        // The inaccurate fix is passed over; the request stays open for a better one
        assertEquals(false, shadowOf(mLocationManager).getLocationUpdateListeners().isEmpty());
        assertEquals(before, notifications().size());
        assertNull(row(list, "Mind the step"));
        // The same spot with 50 m accuracy is accepted.
        fix(52.0801, 5.1002, 50);
        waitForRow(list, "Mind the step");
    }
}
