/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (com.facebook.android:facebook-android-sdk).
 * The stand-in login needs no set-up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
