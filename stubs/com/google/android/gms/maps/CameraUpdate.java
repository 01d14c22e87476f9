/*
 * Stand-in for the Google Maps Android API's CameraUpdate (com.google.android.gms:play-services-maps):
 * a new camera target, with or without a new zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng mTarget;
    /**
     * NaN keeps the current zoom.
     */
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
