package dalnevo.twentyfourcoms.library.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import dalnevo.twentyfourcoms.library.RayCasting;

import java.util.List;

/**
 * A GeoFence has a id and a list of locations,
 * these locations are used for the area they enclose.
 * A GeoFence has a Description.
 */
public class GeoFence {
    public int mGeoFenceID;
    public String mDescription;
    public int mUserID;
    public List<LatLng> mLocations;


    /**
     * Check if a certain point is located with the area enclosed
     * by the locations. The actual calculation is outsourced to the
     * method contains in the RayCasting class.
     * @param location of a tracker
     * @return boolean inside.
     */
    public boolean isInGeoFence(LatLng location)
    {
        // Passes mLocations and the point unchanged to RayCasting.contains.
        return RayCasting.contains(mLocations, location);
    }

    /**
     * Calculate the center of the for the GeoFence.
     * this center is used for displaying on the map.
     * if no location is set, a default empty locations is returned.
     * @return latlng center
     */
    public LatLng getCenter()
    {
        // A null list gives (0,0). An empty list also ends at (0,0), because the extremes are
        // never updated.
        if(mLocations == null)
            return new LatLng(0,0);

        //if it is just one point, we assume all will be around it.
        if(mLocations.size() == 1)
            return mLocations.get(0);

        // The center is the middle of the bounding box, not the average of the points. For
        // example, latitudes 10, 12 and 20 give 15.
        boolean firstDone = false;
        double smallestLatitude = 0;
        double largestLatitude = 0;
        double smallestLongitude = 0;
        double largestLongitude = 0;

        for(LatLng loc : mLocations)
        {
            // The first point seeds all four extremes, so the initial zeros never take part in the
            // min/max.
            if(!firstDone)
            {
                smallestLatitude = loc.latitude;
                largestLatitude = loc.latitude;
                smallestLongitude = loc.longitude;
                largestLongitude = loc.longitude;
                firstDone = true;
            }
            else
            {
                if(loc.latitude < smallestLatitude)
                    smallestLatitude = loc.latitude;
                if(loc.latitude > largestLatitude)
                    largestLatitude = loc.latitude;

                if(loc.longitude < smallestLongitude)
                    smallestLongitude = loc.longitude;
                if(loc.longitude > largestLongitude)
                    largestLongitude = loc.longitude;
            }
        }

        // Half the span added to the minimum. For example, longitudes 4 and 6 give a half span of
        // 1 and a center of 5.
        double distanceLongitude = (largestLongitude-smallestLongitude)/2;
        double centerLongitude = smallestLongitude + distanceLongitude;

        double distanceLatitude = (largestLatitude-smallestLatitude)/2;
        double centerLatitude = smallestLatitude + distanceLatitude;

         return new LatLng(centerLatitude,centerLongitude);
    }

    /**
     * Calculate the desired zoomlevel in order to show the entire
     * GeoFence on the screen.
     * @param widthInPixels of the mapview
     * @return int zoom level
     */
    public float getZoomLevel(int widthInPixels)
    {
        // Builds the same bounding box as getCenter.
        boolean firstDone = false;
        double smallestLatitude = 0;
        double largestLatitude = 0;
        double smallestLongitude = 0;
        double largestLongitude = 0;

        for(LatLng loc : mLocations)
        {
            if(!firstDone)
            {
                smallestLatitude = loc.latitude;
                largestLatitude = loc.latitude;
                smallestLongitude = loc.longitude;
                largestLongitude = loc.longitude;
                firstDone = true;
            }
            else
            {
                if(loc.latitude < smallestLatitude)
                    smallestLatitude = loc.latitude;
                if(loc.latitude > largestLatitude)
                    largestLatitude = loc.latitude;

                if(loc.longitude < smallestLongitude)
                    smallestLongitude = loc.longitude;
                if(loc.longitude > largestLongitude)
                    largestLongitude = loc.longitude;
            }
        }

        // Calculate the lengthInMeters
        Location loc1 = new Location("");
        // The length to fit is the diagonal from the smallest-lat/lng corner to the
        // largest-lat/lng corner.
        loc1.setLatitude(smallestLatitude);
        loc1.setLongitude(smallestLongitude);

        Location loc2 = new Location("");
        loc2.setLatitude(largestLatitude);
        loc2.setLongitude(largestLongitude);

        // distanceTo returns metres.
        float distanceInMeters = loc1.distanceTo(loc2);

        // The int zoom from calculateZoomLevel is widened to float here.
        return calculateZoomLevel(widthInPixels, distanceInMeters);
    }

    /**
     * Transforms length distance to pixel distance
     * after the calculation is made a zoomlevel is returned.
     * @param widthInPixels of the mapview
     * @param lengthInMeters of the totaldistance
     * @return int zoomlevel
     */
    private int calculateZoomLevel(int widthInPixels, float lengthInMeters) {
        // longitude distance per pix (in meters) at zoom level 0

        final double LONGITUDE_0 = 40075004 / 256d;
        // 40075004 m (equatorial circumference) over a 256-pixel tile is about 156543 m per pixel
        // at zoom 0.
        double longitudeDistancePerPixelInMetersAtCurrentZoom = LONGITUDE_0;
        int zoom = 0;
        // Each step halves the metres per pixel while the halved view width still covers the length. For
        // example, 1000 px and 5000 m allow 14 halvings, giving zoom 14. A width of 0 returns 0.
        while ((longitudeDistancePerPixelInMetersAtCurrentZoom / 2 * widthInPixels) > lengthInMeters) {
            zoom++;
            longitudeDistancePerPixelInMetersAtCurrentZoom /= 2;
        }
        return zoom;
    }
}
