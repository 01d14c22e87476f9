package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/*
 * Stand-in for the GCM push client of Google Play services (com.google.android.gms:play-services-gcm),
 * which is not served here. Only what GCMController calls. No push service stands behind it:
 * register hands out a token for this install and sender, made once and kept in this class's own
 * preferences file.
 */
public class GoogleCloudMessaging {

    private static final String PREFERENCES = "gcm_standin";

    private Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String senderId) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(senderId, "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(senderId, token).apply();
        }
        return token;
    }
}
