package dalnevo.twentyfourcoms.library.model;

/**
 * GeoFenceLink links a geofence with a tracker
 * and a group.
 */
public class GeoFenceLink {
    /**
     * Three IDs that join one geofence to one tracker within one group.
     */
    public int mGroupID;
    public int mTrackerID;
    public int mGeoFenceID;
}
