/*
 * Stand-in for the Facebook Android SDK's GraphResponse (com.facebook.android:facebook-android-sdk).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJSONObject;

    GraphResponse(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
