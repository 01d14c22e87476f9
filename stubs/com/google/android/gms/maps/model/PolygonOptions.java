/*
 * Stand-in for the Google Maps Android API's PolygonOptions (com.google.android.gms:play-services-maps).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    final List<LatLng> mPoints = new ArrayList<LatLng>();
    /**
     * Starts transparent (0); the library's default is opaque black.
     */
    int mStrokeColor;
    int mFillColor;

    public PolygonOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
