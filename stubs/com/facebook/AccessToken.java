/*
 * Stand-in for the Facebook Android SDK's AccessToken (com.facebook.android:facebook-android-sdk).
 * It also remembers the e-mail of its account, which the stand-in Graph "me" request answers with.
 */
package com.facebook;

public final class AccessToken {

    private final String mToken;
    private final String mUserId;
    final String mEmail;

    /**
     * Used by the stand-in LoginManager.
     */
    public AccessToken(String token, String userId, String email) {
        mToken = token;
        mUserId = userId;
        mEmail = email;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
