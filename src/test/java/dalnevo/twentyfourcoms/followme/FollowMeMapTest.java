/*
 * Checks the follow-me map and location uploads under Robolectric, always logged in as Anna. Each
 * test first waits for the app to start the location service, then feeds it GPS fixes through
 * simulateFix. Results are checked on two sides, polled with waitFor: the position the server
 * holds for tracker 11, and the markers on the map. Movement of another tracker is driven from
 * outside with sendFix over the location socket. Coordinates are compared with near, within 1e-4
 * degrees on each axis.
 */
package dalnevo.twentyfourcoms.followme;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import dalnevo.twentyfourcoms.library.FollowMeUserActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.fragments.FollowMeMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tracker 11 is the one the server updates from this device's fixes; the van's marker starts at
 * 52.0950, 5.1300 from the server's data.
 */
public class FollowMeMapTest extends FollowMeTestBase {

    /** My position goes up over the location socket; another tracker's position moves its marker. */
    @Test
    public void mapShowsMeAndMovesAnotherTracker() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        // simulateFix needs the service created, since it waits on that service's location
        // requests.
        locationService();
        GoogleMap map = map((FollowMeMapFragment) openMorePage(main, R.string.navigation_followme));

        // An accuracy of 10 m is below the 100 m cut, so this fix is uploaded.
        simulateFix(52.1000, 5.2000, 10);
        waitFor("my position on the server", () -> near(toLatLng(mServer.trackerPosition(11)), 52.1000, 5.2000));
        waitFor("my marker", () -> hasMarker(map, 52.1000, 5.2000));

        // No fix is sent for the van first, so this marker can only come from the position the
        // server already holds.
        waitFor("the van's marker", () -> hasMarker(map, 52.0950, 5.1300));
        // sendFix returns after the server acknowledges, and it is tracker 10's new position that
        // must move the van's marker.
        sendFix(10, 52.0800, 5.1000);
        // The marker must appear at the new spot and be gone from the old one, so a second marker
        // added beside the first does not pass.
        waitFor("the van's marker to move", () -> hasMarker(map, 52.0800, 5.1000) && !hasMarker(map, 52.0950, 5.1300));
    }

    /** The tracker list's info shows the person's details and fences, and navigates to them. */
    @Test
    public void trackerDetailsShowFencesAndNavigate() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        locationService();
        FollowMeMapFragment fragment = (FollowMeMapFragment) openMorePage(main, R.string.navigation_followme);
        // map(fragment) is fetched again on each poll rather than once before waiting.
        waitFor("the van's marker", () -> hasMarker(map(fragment), 52.0950, 5.1300));
        click(fragment.getView().findViewById(R.id.buttonMapOptions));
        click(fragment.getView().findViewById(R.id.buttonTrackers));
        RecyclerView trackers = fragment.getView().findViewById(R.id.recyclerViewFollowMeUsers);
        // row measures and lays out the list at 480 by 800 first, so the Service van row exists as
        // a child to click.
        click(row(trackers, R.id.textViewTrackerName, "Service van").findViewById(R.id.imageViewInfo));

        FollowMeUserActivity details = follow(main, FollowMeUserActivity.class);
        // This is asserted at once, without waiting, because the details map is expected to show
        // the van's position as soon as it opens.
        assertTrue(hasMarker(map((MapView) details.findViewById(R.id.mapView)), 52.0950, 5.1300));
        RecyclerView fences = details.findViewById(R.id.recyclerViewGeoFences);
        waitFor("the van's geofence", () -> row(fences, R.id.textViewGeoFenceName, "Town square") != null);

        click(details.findViewById(R.id.textViewNavigate));
        // The coordinates appear as double strings, so 52.0950 prints as 52.095 and 5.1300 as 5.13
        // in daddr.
        assertEquals("http://maps.google.com/maps?&daddr=52.095,5.13", shadowOf(details).getNextStartedActivity().getDataString());
    }

    /** Fixes of 100 m or worse are skipped; the interval chosen in Settings paces the next fix. */
    @Test
    public void coarseFixesAreSkippedAndTheIntervalPacesUploads() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        locationService();
        // An accuracy of exactly 100 m already counts as coarse and is skipped.
        simulateFix(52.2000, 5.3000, 100);
        // a coarse fix leaves the request open, so the next fix is taken at once
        simulateFix(52.1000, 5.2000, 10);
        waitFor("the fine fix on the server", () -> near(toLatLng(mServer.trackerPosition(11)), 52.1000, 5.2000));

        Spinner interval = openMorePage(main, R.string.navigation_settings).getView().findViewById(R.id.spinnerLocationInterval);
        // Position 0 is the 3 s interval that the comment below relies on.
        interval.setSelection(0);
        // A Spinner passes a changed selection to its listener only during layout, so it is
        // measured and laid out at 480 by 100 before idle.
        interval.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        interval.layout(0, 0, 480, 100);
        idle();
        // 3 s instead of the default 5 minutes: the service asks for the next fix within seconds
        simulateFix(52.1100, 5.2100, 10);
        waitFor("the next fix on the server", () -> near(toLatLng(mServer.trackerPosition(11)), 52.1100, 5.2100));
    }

    /**
     * The server has no position until a fix arrives, and the null result then makes near return
     * false so waitFor keeps polling.
     */
    private static LatLng toLatLng(double[] position) {
        return position == null ? null : new LatLng(position[0], position[1]);
    }
}
