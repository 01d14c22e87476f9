/*
 * Stand-in for the Google Maps Android API's Polygon (com.google.android.gms:play-services-maps):
 * a copy of the points it was added with, on the stand-in GoogleMap's list of polygons.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> mPolygons;
    private final List<LatLng> mPoints;

    /**
     * Used by the stand-in GoogleMap: copies the options' points and joins the map's polygon list.
     */
    public Polygon(PolygonOptions options, List<Polygon> polygons) {
        mPolygons = polygons;
        mPoints = new ArrayList<LatLng>(options.mPoints);
        polygons.add(this);
    }

    /**
     * Removing a polygon that is already off the map does nothing.
     */
    public void remove() {
        mPolygons.remove(this);
    }

    /**
     * Used by the stand-in GoogleMap.
     */
    public List<LatLng> points() {
        return mPoints;
    }
}
