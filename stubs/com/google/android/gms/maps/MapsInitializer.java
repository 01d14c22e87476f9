/*
 * Stand-in for the Google Maps Android API's MapsInitializer (com.google.android.gms:play-services-maps).
 * The stand-in maps need no set-up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
