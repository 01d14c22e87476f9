/*
 * Exercises geofences of the group Neighbourhood Watch North under Robolectric, from the app's
 * screens through to the server's stored state. The helpers chain together: fences opens the
 * group's Geofences tab, createGeoFence goes from there to the create screen, and saveGeoFence
 * names the outline and confirms it. The seed already holds one fence, Town square, for group 1,
 * so mServer.geoFences(1) has it at index 0 and a newly saved fence at index 1. Map contents are
 * read through the GoogleMap's polygon points and marker positions, and compared with near.
 */
package dalnevo.twentyfourcoms.followme;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.fragments.CreateGeoFenceFragment;
import dalnevo.twentyfourcoms.library.fragments.GeoFenceFragment;
import dalnevo.twentyfourcoms.library.fragments.GroupOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.NotificationFragment;
import dalnevo.twentyfourcoms.library.model.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Owner actions run as ADMIN and read-only or alert checks as ANNA, against the same seeded
 * server.
 */
public class GeoFenceTest extends FollowMeTestBase {
    private static final String GROUP = "Neighbourhood Watch North";
    /**
     * The seeded square spans 0.004 degrees each way, so its centre is 52.0887 + 0.002 = 52.0907
     * and 5.1194 + 0.002 = 5.1214.
     */
    private static final double[][] TOWN_SQUARE = {{52.0887, 5.1194}, {52.0887, 5.1234}, {52.0927, 5.1234}, {52.0927, 5.1194}};

    /** Whether the map outlines Town square (its corners, each once). */
    private static boolean showsTownSquare(GoogleMap map) {
        // Only the first polygon is checked, and corner order is ignored. Corners lie 0.004 apart
        // against a 1e-4 tolerance, so each point can match one corner at most. With exactly four
        // points, finding all four corners means each appears once.
        if (map.getPolygonPoints().get(0).size() != TOWN_SQUARE.length)
            return false;
        for (double[] corner : TOWN_SQUARE) {
            boolean found = false;
            for (LatLng point : map.getPolygonPoints().get(0))
                found |= near(point, corner[0], corner[1]);
            if (!found)
                return false;
        }
        return true;
    }

    private static RecyclerView fences(MainActivity main) throws Exception {
        return openGroupTab(main, GROUP, R.string.title_geofences).getView().findViewById(R.id.recyclerViewGeoFences);
    }

    private static MapView createGeoFence(MainActivity main) throws Exception {
        // The result is discarded; the call only opens the tab that holds the add-fence menu.
        fences(main);
        ((Toolbar) shown(main).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_addgeofence, 0);
        // The cast throws ClassCastException if the menu action led to any other page.
        return ((CreateGeoFenceFragment) shown(main)).getView().findViewById(R.id.mapView);
    }

    private static void saveGeoFence(MainActivity main, String name) {
        // The name is entered in the first child of the dialog's custom area, and the positive
        // button confirms it.
        click(shown(main).getView().findViewById(R.id.buttonAdd));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0), name);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * The switch on a tracker's row shows whether that tracker is linked to the open fence.
     */
    private static Switch link(RecyclerView trackers, String tracker) {
        return (Switch) row(trackers, R.id.textViewTrackerName, tracker).findViewById(R.id.switchNotification);
    }

    /** The group's owner outlines a fence on the map and names it; the server keeps it. */
    @Test
    public void ownerCreatesGeoFence() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        MapView map = createGeoFence(main);
        // Three taps at these pixel spots outline a triangle. Its points are read from the map
        // before saving, so they can be compared in order with what the server stored.
        tap(map, 100, 100);
        tap(map, 200, 100);
        tap(map, 150, 200);
        List<LatLng> outline = map(map).getPolygonPoints().get(0);
        saveGeoFence(main, "Playground");
        waitFor("the saved message", () -> main.getString(R.string.message_creategeofence_success).equals(lastToast()));
        assertTrue(navigation(main).getActiveFragment() instanceof GroupOverviewFragment);

        // Index 1, because the seeded Town square occupies index 0 for group 1.
        JSONObject fence = mServer.geoFences(1).get(1);
        assertEquals("Playground", fence.getString("name"));
        JSONArray points = fence.getJSONArray("points");
        assertEquals(3, points.length());
        for (int i = 0; i < 3; i++)
            assertTrue(near(outline.get(i), points.getJSONObject(i).getDouble("latitude"), points.getJSONObject(i).getDouble("longitude")));
    }

    /** A fence needs a name, then at least three points. */
    @Test
    public void geoFenceNeedsNameAndThreePoints() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        MapView map = createGeoFence(main);
        tap(map, 100, 100);
        tap(map, 200, 100);
        // With only two points and an empty name, the name message comes first. Naming it next
        // yields the points message, so the name is checked before the point count.
        saveGeoFence(main, "");
        assertEquals(main.getString(R.string.message_creategeofence_fail_noname), lastToast());
        saveGeoFence(main, "Playground");
        assertEquals(main.getString(R.string.message_creategeofence_fail_notenoughpoints), lastToast());
        // Neither refused save reached the server, so only the seeded fence remains.
        assertEquals(1, mServer.geoFences(1).size());
    }

    /** The owner links one tracker to a fence and unlinks another; reopened, the fence shows both changes. */
    @Test
    public void ownerLinksTrackersToGeoFence() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        click(row(fences(main), R.id.textViewGeoFenceName, "Town square"));
        assertTrue(showsTownSquare(map((MapView) shown(main).getView().findViewById(R.id.mapView))));
        RecyclerView trackers = shown(main).getView().findViewById(R.id.recyclerViewTrackers);
        // The seed links the van to Town square but not Anna, and the test waits for the switches
        // to show that.
        waitFor("the van's link", () -> link(trackers, "Service van").isChecked() && !link(trackers, "Anna").isChecked());
        // Each switch click is its own server call, confirmed by its own toast before the next
        // one.
        click(link(trackers, "Anna"));
        waitFor("the link message", () -> main.getString(R.string.message_creategeofencelink_success).equals(lastToast()));
        click(link(trackers, "Service van"));
        waitFor("the unlink message", () -> main.getString(R.string.message_deletegeofencelink_success).equals(lastToast()));

        // Two back presses leave the fence and the group, so the fence reopens through fences with
        // its links loaded again.
        main.onBackPressed();
        main.onBackPressed();
        click(row(fences(main), R.id.textViewGeoFenceName, "Town square"));
        RecyclerView again = shown(main).getView().findViewById(R.id.recyclerViewTrackers);
        waitFor("the new links", () -> link(again, "Anna").isChecked() && !link(again, "Service van").isChecked());
    }

    /** A tracker entering a fence raises an alert that opens the fence on a map, marked where it happened. */
    @Test
    public void geoFenceAlertShowsOnMap() throws Exception {
        // The fix lies at the centre of Town square, worked out at TOWN_SQUARE, and is sent before
        // Anna logs in.
        sendFix(10, 52.0907, 5.1214);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        waitFor("the alert", () -> {
            // Polls the local data source, so the alert is stored on the device before the
            // notifications tab is opened.
            for (Notification notification : TwentyFourDataSource.getInstance(main).getNotifications())
                if (notification.mType == 8)
                    return true;
            return false;
        });
        RecyclerView notifications = navigationTab(main, NotificationFragment.class).getView().findViewById(R.id.recyclerViewNotifications);
        // The row is found by its text, which names both the tracker and the fence.
        click(row(notifications, R.id.textViewNotificationMessage, "Service van entered Town square"));
        GoogleMap map = map((MapView) ((GeoFenceFragment) shown(main)).getView().findViewById(R.id.mapView));
        assertTrue(showsTownSquare(map));
        // The marker sits at the entering fix's position, 52.0907, 5.1214.
        assertTrue(hasMarker(map, 52.0907, 5.1214));
    }

    /** Members who do not own a fence see it read-only, without a position marked. */
    @Test
    public void memberSeesGeoFenceReadOnly() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        click(row(fences(main), R.id.textViewGeoFenceName, "Town square"));
        GoogleMap map = map((MapView) ((GeoFenceFragment) shown(main)).getView().findViewById(R.id.mapView));
        assertTrue(showsTownSquare(map));
        // For a non-owner the map carries the outline but no markers at all.
        assertTrue(map.getMarkerPositions().isEmpty());
    }
}
