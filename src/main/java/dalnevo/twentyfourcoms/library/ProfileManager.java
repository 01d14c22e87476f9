/*
 * Keeps a user profile and a set of per-field requirement flags in the context's default
 * SharedPreferences, through static methods that hold no state of their own. Single-value setters
 * write one key and call apply, while saveProfile and resetProfile write the whole profile in one
 * editor and commit synchronously. Getters read one key each and fall back to "", 0, false or
 * Long.MAX_VALUE when nothing is stored. getProfile gathers every profile key into a Profile
 * object. All methods share one preference file, so a value written by one method is read back by
 * the others under the same key constant.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dalnevo.twentyfourcoms.library.model.Profile;

import org.json.JSONArray;

public class ProfileManager {

    /**
     * The key strings below are what is actually persisted, so changing any of them, even its
     * spelling, leaves values stored under the old string unreachable.
     */
    private static final String PROFILELOADED = "profileloaded_key";

    /**
     * Requirement flags: each is written by one setter and read by one getter, and reads as false
     * until set.
     */
    private static final String MOBILENUMBERREQUIRED = "mobilenumberrequired_key";
    private static final String PHONENUMBERREQUIRED = "phonenumberrequeired_key";
    private static final String COMPANYNAMEREQUIRED = "companynamerequired_key";
    private static final String ADRESSREQUIRED = "addressrequired_key";
    private static final String NAMEREQUIRED = "namerequired_key";

    /**
     * Keys of the profile itself, written together by saveProfile and resetProfile and read
     * together by getProfile.
     */
    private static final String USERNAME = "username";
    private static final String FIRSTNAME = "firstname";
    private static final String INSERTION = "insertion";
    private static final String LASTNAME = "lastname";
    private static final String GIVENNAME = "givenname";
    private static final String STREETNAME = "streetname_key";
    private static final String HOUSENUMBER = "housenumber_key";
    private static final String HOUSENUMBERSUFFIX = "housenumbersuffix_key";
    private static final String ZIPCODE = "zipcode_key";
    private static final String CITY = "city_key";
    private static final String COUNTRY = "country_key";
    private static final String COMPANYNAME = "companyname_key";
    private static final String FUNCTION = "function_key";
    private static final String PHONENUMBER = "phonenumber_key";
    private static final String MOBILEPHONENUMBER = "mobilephonenumber_key";
    private static final String SEX = "sex_key";
    private static final String BIRTHDAY = "birthday_key";

    /**
     * Holds JSON array text, stored as given and parsed only on read by getProfileField.
     */
    private static final String PROFILEFIELDS = "profilefields_key";

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so an
     * immediate getProfileLoaded already sees the new value.
     */
    public static void setProfileLoaded(Context con, boolean loaded) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor spe = sharedPreferences.edit();

        spe.putBoolean(PROFILELOADED, loaded);
        spe.apply();
    }

    /**
     * Uses the same key as the profile's username, so this overwrites what saveProfile stored and
     * shows up in getProfile.
     */
    public static void setUsername(Context con, String username) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor spe = sharedPreferences.edit();

        spe.putString(USERNAME, username);
        spe.apply();
    }

    /**
     * Read back through getMobilePhoneRequired, which uses the same key.
     */
    public static void setMobilePhoneNumberRequired(Context con, boolean mobilePhoneNumber) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor spe = sharedPreferences.edit();

        spe.putBoolean(MOBILENUMBERREQUIRED, mobilePhoneNumber);
        spe.apply();
    }

    public static void setPhoneNumberRequired(Context con, boolean phoneNumber) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor spe = sharedPreferences.edit();

        spe.putBoolean(PHONENUMBERREQUIRED, phoneNumber);
        spe.apply();
    }

    public static void setNameRequired(Context con, boolean nameRequired) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor spe = sharedPreferences.edit();

        spe.putBoolean(NAMEREQUIRED, nameRequired);
        spe.apply();
    }

    public static void setAddressRequired(Context con, boolean addressRequired) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor spe = sharedPreferences.edit();

        spe.putBoolean(ADRESSREQUIRED, addressRequired);
        spe.apply();
    }

    public static void setCompanyNameRequired(Context con, boolean companyNameRequired) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor spe = sharedPreferences.edit();

        spe.putBoolean(COMPANYNAMEREQUIRED, companyNameRequired);
        spe.apply();
    }

    /**
     * The string is stored without checking, so if it is not a JSON array, getProfileField later
     * returns null.
     */
    public static void setProfileFields(Context con, String profileFields) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor spe = sharedPreferences.edit();

        spe.putString(PROFILEFIELDS, profileFields);
        spe.apply();
    }

    /**
     * Returns each element of the stored JSON array as a string. For example, a stored ["name",3]
     * gives {"name","3"}, and "[]" gives an empty array. Returns null when nothing was stored or
     * the text cannot be parsed.
     */
    public static String[] getProfileField(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        try{
            // With no stored value the default "" is not valid JSON, so the constructor throws and
            // the catch returns null.
            JSONArray fields = new JSONArray(sharedPreferences.getString(PROFILEFIELDS, ""));

            String[] stringArray = new String[fields.length()];

            for(int t = 0; t < fields.length(); t++) {
                // toString turns numbers and nested arrays or objects into their text, so stored
                // elements need not be strings.
                stringArray[t] = fields.get(t).toString();
            }

            return stringArray;
        }catch (Exception ex) {
            return null;
        }
    }

    /**
     * Like the other string getters, returns "" rather than null when the key is missing.
     */
    public static String getUsername(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(USERNAME, "");
    }

    public static String getFirstName(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(FIRSTNAME, "");
    }

    public static String getLastName(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(LASTNAME, "");
    }

    public static String getCity(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(CITY, "");
    }

    public static String getCountry(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(COUNTRY, "");
    }

    public static String getStreetName(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(STREETNAME, "");
    }

    /**
     * Stored with putInt by saveProfile, so it must be read with getInt. Returns 0 when no profile
     * was saved or after resetProfile.
     */
    public static int getHouseNumber(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getInt(HOUSENUMBER, 0);
    }

    public static String getZipCode(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(ZIPCODE, "");
    }

    public static String getPhoneNumber(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(PHONENUMBER, "");
    }

    /**
     * Reads the mobile number itself, not the flag read by getMobilePhoneRequired.
     */
    public static String getMobileNumber(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(MOBILEPHONENUMBER, "");
    }

    public static String getCompanyName(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getString(COMPANYNAME, "");
    }

    /**
     * Defaults to false, so a fresh install reports no profile loaded until setProfileLoaded(con,
     * true) runs.
     */
    public static boolean getProfileLoaded(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getBoolean(PROFILELOADED, false);
    }

    /**
     * This and the other flag getters return false when never set, so every field counts as not
     * required by default.
     */
    public static boolean getPhoneNumberRequired(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getBoolean(PHONENUMBERREQUIRED, false);
    }

    public static boolean getMobilePhoneRequired(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getBoolean(MOBILENUMBERREQUIRED, false);
    }

    public static boolean getCompanyNameRequired(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getBoolean(COMPANYNAMEREQUIRED, false);
    }

    public static boolean getNameRequired(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getBoolean(NAMEREQUIRED, false);
    }

    public static boolean getAddressRequired(Context con) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        return sharedPreferences.getBoolean(ADRESSREQUIRED, false);
    }

    /**
     * Builds a new Profile on each call. Every field gets its key's default when missing, so a
     * never-saved profile and one just reset read back the same values.
     */
    public static Profile getProfile(Context con) {
        Profile profile = new Profile();

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        profile.mUsername = sharedPreferences.getString(USERNAME, "");
        profile.mFirstName = sharedPreferences.getString(FIRSTNAME, "");
        profile.mInsertion = sharedPreferences.getString(INSERTION, "");
        profile.mLastName = sharedPreferences.getString(LASTNAME, "");
        profile.mGivenName = sharedPreferences.getString(GIVENNAME, "");
        profile.mStreetName = sharedPreferences.getString(STREETNAME, "");
        // House number is the only int field, matching putInt in saveProfile and resetProfile.
        profile.mHouseNumber = sharedPreferences.getInt(HOUSENUMBER, 0);
        profile.mHouseNumberSuffix = sharedPreferences.getString(HOUSENUMBERSUFFIX, "");
        profile.mZipCode = sharedPreferences.getString(ZIPCODE, "");
        profile.mCity = sharedPreferences.getString(CITY, "");
        profile.mCountry = sharedPreferences.getString(COUNTRY, "");
        profile.mCompanyName = sharedPreferences.getString(COMPANYNAME, "");
        profile.mFunction = sharedPreferences.getString(FUNCTION, "");
        profile.mPhoneNumber = sharedPreferences.getString(PHONENUMBER, "");
        profile.mMobilePhoneNumber = sharedPreferences.getString(MOBILEPHONENUMBER, "");
        profile.mSex = sharedPreferences.getString(SEX, "");
        // Long.MAX_VALUE is what a missing birthday reads as, and resetProfile writes the same
        // value, so both cases look alike to callers.
        profile.mBirthDay = sharedPreferences.getLong(BIRTHDAY, Long.MAX_VALUE);

        return profile;
    }

    /**
     * Overwrites every profile key in one editor, so the stored fields change together. The loaded
     * marker, requirement flags and field list are not touched.
     */
    public static void saveProfile(Context con, Profile profile) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A null string field passed to putString removes that key, so getProfile then reads it as
        // "".
        editor.putString(USERNAME, profile.mUsername);
        editor.putString(FIRSTNAME, profile.mFirstName);
        editor.putString(INSERTION, profile.mInsertion);
        editor.putString(LASTNAME, profile.mLastName);
        editor.putString(GIVENNAME, profile.mGivenName);
        editor.putString(STREETNAME, profile.mStreetName);
        editor.putInt(HOUSENUMBER, profile.mHouseNumber);
        editor.putString(HOUSENUMBERSUFFIX, profile.mHouseNumberSuffix);
        editor.putString(ZIPCODE, profile.mZipCode);
        editor.putString(CITY, profile.mCity);
        editor.putString(COUNTRY, profile.mCountry);
        editor.putString(COMPANYNAME, profile.mCompanyName);
        editor.putString(FUNCTION, profile.mFunction);
        editor.putString(PHONENUMBER, profile.mPhoneNumber);
        editor.putString(MOBILEPHONENUMBER, profile.mMobilePhoneNumber);
        editor.putString(SEX, profile.mSex);
        editor.putLong(BIRTHDAY, profile.mBirthDay);

        // commit writes synchronously on the calling thread and returns a success flag that is
        // ignored here.
        editor.commit();
    }

    /**
     * Writes default values instead of removing keys, giving the same values getProfile returns
     * for an empty store. The loaded marker, requirement flags and profile field list stay as they
     * are.
     */
    public static void resetProfile(Context con) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(con);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(USERNAME, "");
        editor.putString(FIRSTNAME, "");
        editor.putString(INSERTION, "");
        editor.putString(LASTNAME, "");
        editor.putString(GIVENNAME, "");
        editor.putString(STREETNAME, "");
        editor.putInt(HOUSENUMBER, 0);
        editor.putString(HOUSENUMBERSUFFIX, "");
        editor.putString(ZIPCODE, "");
        editor.putString(CITY, "");
        editor.putString(COUNTRY, "");
        editor.putString(COMPANYNAME, "");
        editor.putString(FUNCTION, "");
        editor.putString(PHONENUMBER, "");
        editor.putString(MOBILEPHONENUMBER, "");
        editor.putString(SEX, "");
        // Must match the default in getProfile so a reset birthday reads the same as an unset one.
        editor.putLong(BIRTHDAY, Long.MAX_VALUE);

        // Synchronous like saveProfile, so a getProfile right after this returns the cleared
        // values.
        editor.commit();
    }
}
