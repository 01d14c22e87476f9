package dalnevo.twentyfourcoms.followme;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;

import dalnevo.twentyfourcoms.library.model.GeoFence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GeoFenceContainmentTest {

    /** An L-shaped fence: latitudes 0-2 at longitudes 0-4, and latitudes 2-4 at longitudes 0-2. */
    @Test
    public void containsPointsInsideItsOutlineOnly() {
        GeoFence fence = new GeoFence();
        fence.mLocations = new ArrayList<>();
        double[][] corners = {{0, 0}, {0, 4}, {2, 4}, {2, 2}, {4, 2}, {4, 0}};
        for (double[] corner : corners)
            fence.mLocations.add(new LatLng(corner[0], corner[1]));

        assertTrue(fence.isInGeoFence(new LatLng(1, 3)));
        assertTrue(fence.isInGeoFence(new LatLng(3, 1)));
        // on the longitude of two corners
        assertTrue(fence.isInGeoFence(new LatLng(1, 2)));
        // in the notch of the L, and beyond either side
        assertFalse(fence.isInGeoFence(new LatLng(3, 3)));
        assertFalse(fence.isInGeoFence(new LatLng(1, 5)));
        assertFalse(fence.isInGeoFence(new LatLng(5, 1)));
        assertFalse(fence.isInGeoFence(new LatLng(-1, 1)));
    }
}
