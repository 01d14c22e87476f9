/*
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms:play-services-base).
 * The services the app uses from Play (the maps) are stand-ins here as well, so they are always
 * available and there is nothing for an error dialog to resolve.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Returns null: no error code can be resolved by the user here.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
