/*
 * Stand-in for the Google Maps Android API's BitmapDescriptor (com.google.android.gms:play-services-maps):
 * the image of a marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
