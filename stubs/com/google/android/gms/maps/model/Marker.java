/*
 * Stand-in for the Google Maps Android API's Marker (com.google.android.gms:play-services-maps):
 * a copy of the options it was added with, on the stand-in GoogleMap's list of markers.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    /**
     * Size of the default pin, in dp.
     */
    private static final float PIN_WIDTH = 24f;
    private static final float PIN_HEIGHT = 40f;

    private static int sNextId;

    private final String mId;
    private final List<Marker> mMarkers;
    private final BitmapDescriptor mIcon;
    private final float mAnchorU;
    private final float mAnchorV;
    private LatLng mPosition;

    /**
     * Used by the stand-in GoogleMap: copies the options and joins the map's marker list.
     */
    public Marker(MarkerOptions options, List<Marker> markers) {
        mId = "m" + sNextId++;
        mMarkers = markers;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mPosition = options.mPosition;
        markers.add(this);
    }

    public String getId() {
        return mId;
    }

    /**
     * Removing a marker that is already off the map does nothing.
     */
    public void remove() {
        mMarkers.remove(this);
    }

    public void setPosition(LatLng latLng) {
        mPosition = latLng;
    }

    /**
     * Used by the stand-in GoogleMap.
     */
    public LatLng position() {
        return mPosition;
    }

    /**
     * Used by the stand-in GoogleMap: whether the marker's image covers a point given in pixels
     * from the marker's position.
     */
    public boolean covers(float x, float y, float density) {
        float width = mIcon != null && mIcon.mBitmap != null ? mIcon.mBitmap.getWidth() : PIN_WIDTH * density;
        float height = mIcon != null && mIcon.mBitmap != null ? mIcon.mBitmap.getHeight() : PIN_HEIGHT * density;
        float left = -mAnchorU * width;
        float top = -mAnchorV * height;
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }
}
