/*
 * Stand-in for the Facebook Android SDK's GraphRequest (com.facebook.android:facebook-android-sdk):
 * only the "me" request, answered without a network from the account behind the access token:
 * its "id" and, when the "fields" parameter asks for it and the account has one, its "email".
 * Like the real request, the callback runs later on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    me.put("id", mAccessToken.getUserId());
                    String fields = mParameters.getString("fields", "");
                    if (mAccessToken.mEmail != null && Arrays.asList(fields.split(",")).contains("email")) {
                        me.put("email", mAccessToken.mEmail);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                mCallback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
