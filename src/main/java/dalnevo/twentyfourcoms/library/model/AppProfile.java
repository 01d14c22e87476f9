/*
 * Stores two app profile values in the app's default SharedPreferences: a flag saying whether the
 * app profiles are loaded, and the ID of the selected profile. It also reads the "profileSettings"
 * object from a server JSON response and passes its required-field flags and its field list to
 * ProfileManager. Each setter writes through apply(). Each getter reads the same key back and
 * falls back to a default when nothing has been stored.
 */
package dalnevo.twentyfourcoms.library.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dalnevo.twentyfourcoms.library.ProfileManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppProfile {
    public int mProfileID;//identifier
    public String mImageName;
    public String mDescription;

    /**
     * Preference keys. Each setter and its matching getter must use the same key, or the getter
     * only ever sees its default.
     */
    private static final String APPPROFILEIDSELECTED = "appprofileIDselected_key";
    private static final String APPPROFILESLOADED = "appprofilesloaded_key";

    public static void setAppProfilesLoaded(Context context, boolean appProfileSelected)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(APPPROFILESLOADED, appProfileSelected);
        // apply() puts the value in memory at once and writes it to disk in the background, so a
        // getter called right after this already sees the new value.
        editor.apply();
    }
    public static boolean getAppProfilesLoaded(Context context)
    {
        // Gives false until the flag has been set at least once.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(APPPROFILESLOADED, false);
    }

    public static void setSelectedAppProfile(Context context, int appProfileID)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(APPPROFILEIDSELECTED, appProfileID);
        editor.apply();
    }
    public static int getSelectedAppProfileID(Context context)
    {
        // Gives 0 when no profile has been selected, which cannot be told apart from a stored ID
        // of 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(APPPROFILEIDSELECTED, 0);
    }
    /**
     * Parse the profile settings and store them in the ProfileManager.
     * */
    public static void parseProfileSettings(Context context, JSONObject responseObject) {
        // All reads share one try block. A missing key or a value of the wrong type throws, the
        // stack trace is printed, and the remaining setters are skipped. For example, if
        // "phonenumberRequired" is absent, addressRequired is already stored, but none of the
        // later values are.
        try{
            JSONObject profileSettings = responseObject.getJSONObject("profileSettings");
            ProfileManager.setAddressRequired(context, profileSettings.getBoolean("addressRequired"));
            ProfileManager.setPhoneNumberRequired(context,profileSettings.getBoolean("phonenumberRequired"));
            ProfileManager.setMobilePhoneNumberRequired(context,profileSettings.getBoolean("mobilenumberRequired"));
            ProfileManager.setCompanyNameRequired(context,profileSettings.getBoolean("companynameRequired"));
            ProfileManager.setNameRequired(context,profileSettings.getBoolean("nameRequired"));

            JSONArray profileFields = profileSettings.getJSONArray("profilefields");
            // The array is handed on as its JSON text, so a two-element string array is stored as
            // text such as ["x","y"].
            String fieldNames = profileFields.toString();
            ProfileManager.setProfileFields(context, fieldNames);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
