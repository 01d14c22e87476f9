/*
 * Stand-in for the Google Maps Android API's UiSettings (com.google.android.gms:play-services-maps).
 * The stand-in map has no pan or zoom gestures (taps are clicks, which stay on), so the setting is
 * only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mAllGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }
}
