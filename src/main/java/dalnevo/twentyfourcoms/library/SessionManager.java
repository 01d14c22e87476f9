/*
 * Persists login and session data in the app's default SharedPreferences, with a static setter and
 * getter for each key. When the Context is null, setters do nothing and getters return "", 0 or
 * false; a missing key gives the same defaults. The password is the one value routed through
 * KeyManager: setPassword stores it encrypted and raises a flag, and getPassword checks that flag
 * before decrypting. A separate timestamp records session activity, and isSessionValid compares it
 * with a 20-minute window.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class SessionManager {

    // Shared preferences
    private static final String PREF_USERNAME = "username_key";

    private static final String PREF_PASSWORD = "password_key";

    private static final String PREF_USER_ID = "userID_key";

    private static final String PREF_IS_FACEBOOK_USER = "facebookuser_key";

    private static final String PREF_FACEBOOK_ID = "facebook_ID";

    private static final String PREF_FACEBOOK_AUTH_TOKEN = "facebookauthtoken_key";

    /**
     * Only setPassword sets this flag, and only ever to true; passwords stored while it was false
     * are read back as stored.
     */
    private static final String PREF_IS_ENCRYPTED = "isencrypted";

    private static final String PREF_SESSION_TIMESTAMP = "sessiontimestamp_key";

    // Stored user data
    private static final String PREF_AUTH_KEY = "auth_key";

    private static final String PREF_TRACKER_ID = "trackerID_key";

    /**
     * 1000 * 60 * 20 = 1,200,000 milliseconds.
     */
    private static final long SESSION_TIMEOUT = 1000 * 60 * 20; // 20 minutes

    public static void setEmail(Context context, String key) {
        if (context != null) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getter already sees the new value.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(PREF_USERNAME, key);
            editor.apply();
        }
    }
    public static void setPassword(Context context, String key) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The password is encrypted before storing, and setIsEncrypted then marks it as
            // encrypted in a second, separate apply.
            editor.putString(PREF_PASSWORD, KeyManager.encryptString(key));
            editor.apply();
            setIsEncrypted(context);
        }
    }
    public static void setUserID(Context context, int key) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(PREF_USER_ID, key);
            editor.apply();
        }
    }

    public static void setTrackerID(Context context, int key) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(PREF_TRACKER_ID, key);
            editor.apply();
        }
    }

    public static void setIsFacebookUser(Context context, boolean value) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(PREF_IS_FACEBOOK_USER, value);
            editor.apply();
        }
    }

    public static void setFacebookID(Context context, String key) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(PREF_FACEBOOK_ID, key);
            editor.apply();
        }
    }

    public static void setFacebookAuthToken(Context context, String key) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(PREF_FACEBOOK_AUTH_TOKEN, key);
            editor.apply();
        }
    }

    public static String getEmail(Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USERNAME, "");
        } else {
            return "";
        }
    }

    public static String getPassword(Context context) {
        if (context != null) {
            // With the flag set, the stored string is decrypted through KeyManager; without it,
            // the raw stored string is returned.
            return isEncrypted(context)?KeyManager.decryptString(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PASSWORD, "")):PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PASSWORD, "");
        } else {
            return "";
        }
    }

    public static int getUserID(Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_USER_ID, 0);
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 when no tracker ID has been stored.
     */
    public static int geTrackerID(Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_TRACKER_ID, 0);
        } else {
            return 0;
        }
    }

    public static boolean isFaceBookUser(Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_IS_FACEBOOK_USER, false);
        } else {
            return false;
        }
    }

    public static String getFacebookID(Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_FACEBOOK_ID, "");
        } else {
            return "";
        }
    }

    static String getFacebookAuthToken(Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_FACEBOOK_AUTH_TOKEN, "");
        } else {
            return "";
        }
    }

    public static void setAuthKey(Context context, String key) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(PREF_AUTH_KEY, key);
            editor.apply();
        }
    }

    public static String getAuthKey(Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_AUTH_KEY, "");
        } else {
            return "";
        }
    }

    /**
     * Only the stored email is checked, so a saved password or user ID without an email still
     * counts as no user.
     */
    public static boolean hasUser(Context context) {
        if (context != null) {
            String temp = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USERNAME, "");
            return !temp.isEmpty();
        }
        return false;
    }

    public static void setSessionTimestamp(Context context) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Wall-clock milliseconds from Calendar, the same clock isSessionValid reads.
            editor.putLong(PREF_SESSION_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
            editor.apply();
        }
    }

    /**
     * Unlike most methods here, this one has no null check, so context must be non-null. Example:
     * a timestamp 19 minutes old gives 1,140,000 ≤ 1,200,000, which is valid. With no timestamp
     * stored, the default 0 makes the difference the whole current time, which is invalid. A
     * timestamp later than now gives a negative difference, which counts as valid.
     */
    static boolean isSessionValid(Context context) {
        long timestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_SESSION_TIMESTAMP, 0);
        return ((Calendar.getInstance().getTimeInMillis() - timestamp) <= SESSION_TIMEOUT);
    }

    /**
     * Also requires a non-null context; returns false until setPassword has run once.
     */
    public static boolean isEncrypted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_IS_ENCRYPTED, false);
    }

    /**
     * Writes true only; nothing in this class clears the flag.
     */
    private static void setIsEncrypted(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(PREF_IS_ENCRYPTED, true);
        editor.apply();
    }
}
