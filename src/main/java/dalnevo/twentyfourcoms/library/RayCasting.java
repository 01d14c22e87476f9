package dalnevo.twentyfourcoms.library;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Class that implements ray casting algorithm for point in polygon tests
 */

public class RayCasting {

    /**
     * A is always the lower endpoint in y after the swap. The nudge writes into the caller's
     * array, so pnt keeps the shifted y for later edges.
     */
    private static boolean intersects(double[] A, double[] B, double[] P) {
        if (A[1] > B[1])
            return intersects(B, A, P);
        // Alter ray position to offset edge cases.
        if (P[1] == A[1] || P[1] == B[1])
            P[1] += 0.0001;
        // Test if ray is outside the scope of edge.
        if (P[1] > B[1] || P[1] < A[1] || P[0] > Math.max(A[0], B[0])) {
            return false;
        }
        // The point is left of the whole edge, so a ray toward +x crosses it.
        if (P[0] < Math.min(A[0], B[0])) {
            return true;
        }
        // Otherwise the slope from A to the point is compared with the slope of the edge.
        double red = (P[1] - A[1]) / (P[0] - A[0]);
        double blue = (B[1] - A[1]) / (B[0] - A[0]);
        return red >= blue;
    }

    /**
     * Same test with longitude as y and latitude as x. The nudge makes a new LatLng, so the
     * caller's point stays unchanged.
     */
    private static boolean intersects(LatLng A, LatLng B, LatLng P) {
        if (A.longitude > B.longitude)
            return intersects(B, A, P);
        // Alter ray position to offset edge cases.
        if (P.longitude == A.longitude || P.longitude == B.longitude) {
            P = new LatLng(P.latitude, P.longitude + 0.0001);
        }
        // Test if ray is outside the scope of edge.
        if (P.longitude > B.longitude || P.longitude < A.longitude || P.latitude > Math.max(A.latitude, B.latitude)) {
            return false;
        }
        if (P.latitude < Math.min(A.latitude, B.latitude)) {
            return true;
        }
        double red = (P.longitude - A.longitude) / (P.latitude - A.latitude);
        double blue = (B.longitude - A.longitude) / (B.latitude - A.latitude);
        return red >= blue;
    }

    /**
     * Returns true if point pnt is inside the polygon given by shape
     */
    public static boolean contains(List<LatLng> shape, LatLng pnt) {
        // Each crossed edge flips the result, so an odd number of crossings means inside. The
        // modulo joins the last vertex back to the first, so the polygon need not repeat its start
        // point. An empty shape returns false.
        boolean inside = false;
        int len = shape.size();
        for (int i = 0; i < len; i++) {
            if (intersects(shape.get(i), shape.get((i + 1) % len), pnt)) {
                if (!inside)
                    inside = true;
                else inside = false;
            }
        }
        return inside;
    }

    static boolean contains(double[][] shape, double[] pnt) {
        boolean inside = false;
        int len = shape.length;
        for (int i = 0; i < len; i++) {
            if (intersects(shape[i], shape[(i + 1) % len], pnt)) {
                if (!inside)
                    inside = true;
                else inside = false;
            }
        }
        return inside;
    }
}
