/*
 * Stores app settings in the default SharedPreferences through static setters and getters: local
 * file storage, image compression, an LBS switch and two intervals in seconds. Setters ignore a
 * null Context. Getters fall back to defaults when the key is unset and when the Context is null,
 * but those two fallbacks differ for the LBS switch and the location interval.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {

    private static final String STOREFILESLOCALLY = "storefiles_key";

    private static final String COMPRESSIMAGES = "compressimages_key";

    private static final String LBS = "lbs_key";

    private static final String LOCATIONINTERVAL = "locationinterval_key";

    private static final String LBSINTERVAL = "lbsinterval_key";

    public static void setStoreFiles(Context context, boolean createFiles) {
        if(context!=null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(STOREFILESLOCALLY, createFiles);
            editor.apply();
        }
    }

    public static void setCompressImages(Context context, boolean compressImages) {
        if(context!=null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(COMPRESSIMAGES, compressImages);
            editor.apply();
        }
    }

    public static void setLBS(Context context, boolean lbs) {
        if(context!=null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(LBS, lbs);
            editor.apply();
        }
    }

    /**
     * Seconds are stored as given, with no range check, so 0 or negative values are kept
     * unchanged.
     */
    public static void setLocationInterval(Context context, int seconds) {
        if(context!=null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(LOCATIONINTERVAL, seconds);
            editor.apply();
        }
    }

    public static void setLBSInterval(Context context, int seconds) {
        if(context!=null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(LBSINTERVAL, seconds);
            editor.apply();
        }
    }

    /**
     * Both fallbacks are true, so file storage counts as on until it is explicitly turned off.
     */
    public static boolean getStoreFiles(Context context) {
        if(context!=null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(STOREFILESLOCALLY, true);
        } else {
            return true;
        }
    }

    /**
     * Compression is likewise on by default in both fallback cases.
     */
    public static boolean getCompressImages(Context context) {
        if(context!=null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(COMPRESSIMAGES, true);
        } else {
            return true;
        }
    }

    /**
     * An unset key gives true, but a null Context gives false.
     */
    public static boolean getLBS(Context context) {
        if(context!=null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LBS, true);
        } else {
            return false;
        }
    }

    /**
     * An unset key gives 300 seconds, but a null Context gives 60.
     */
    public static int getLocationInterval(Context context) {
        if(context!=null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(LOCATIONINTERVAL, 300);
        } else {
            return 60;
        }
    }

    /**
     * Both fallbacks are 300 seconds.
     */
    public static int getLBSInterval(Context context) {
        if(context!=null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(LBSINTERVAL, 300);
        } else {
            return 300;
        }

    }
}
