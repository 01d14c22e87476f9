/*
 * Stand-in for the Facebook Android SDK's CallbackManager (com.facebook.android:facebook-android-sdk):
 * an activity hands its results to it, and it passes a login result on to the callback that
 * LoginManager registered on this manager.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode);
                }
            };
        }
    }
}
