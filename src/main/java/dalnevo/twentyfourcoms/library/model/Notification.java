/*
 * Holds a notification with a numeric type and a JSON payload. Its getters read typed values from
 * the payload and return fallback values instead of throwing. The type decides which
 * ProfilePicture kind and identifier are reported. New reports, comments and messages report
 * USER_PROFILE with the payload's userID. Every other type reports GROUP_PICTURE, keyed by groupID
 * for agenda items and by siteID otherwise. The bitmap passed to setProfilePicture is kept only in
 * this object.
 */
package dalnevo.twentyfourcoms.library.model;

import android.graphics.Bitmap;

import dalnevo.twentyfourcoms.library.ProfilePicture;

import org.json.JSONObject;

/**
 * Each notification is represented by the following fields:
 * - notificationID: identifier
 * - createDate: creation date of the notification
 * - type: type of the notification
 * - read: wether the notification has been opened
 * - data: contains the all data as Json so it is more flexible for various details.
 *
 **/
public class Notification implements ProfilePicture {
    public long mNotificationID;
    public long mCreateDate;
    public int mType;
    public boolean mRead;
    public JSONObject mData;

    public static final int TYPENEWREPORT = 1;//newreportdetail
    public static final int TYPENEWCOMMENT = 2;//repliedreportdetail
    public static final int TYPENEWAGENDA = 3;//agendapointdetail
    public static final int TYPENEWMESSAGE = 4;//chatdetail
    /**
     * The value 6 is not defined. TYPENOTIFICATION has no case of its own in the switches below
     * and takes their default branches.
     */
    public static final int TYPENEWGROUPAUTHRESPONSE = 5;

    public static final int TYPETRACKERALARM = 7;

    public static final int TYPEGEOFENCEUPDATE = 8;
    public static final int TYPENOTIFICATION = 9;

    public String getStringValue(String name)
    {
        // A missing key, a value of the wrong type or a null mData all end in the empty catch.
        // Each getter then returns its default: "", false, 0 or 0.0. A stored 0 therefore looks
        // the same as a missing key.
        String result = "";
        try{
            result = mData.getString(name);
        }catch(Exception e){}

        return result;
    }
    public boolean getBooleanValue(String name)
    {
        boolean result = false;
        try{
            result = mData.getBoolean(name);
        }catch(Exception e){}

        return result;
    }
    public int getIntValue(String name)
    {
        int result = 0;
        try{
            // org.json converts numbers and numeric strings, so a stored 3.7 or "3.7" gives 3.
            result = mData.getInt(name);
        }catch(Exception e){}

        return result;
    }
    public double getDoubleValue(String name)
    {
        double result = 0;
        try{
            result = mData.getDouble(name);
        }catch(Exception e){}

        return result;
    }

    private Bitmap mBitmapIcon;

    @Override
    public Bitmap getProfilePicture() {
        return mBitmapIcon;
    }

    @Override
    public void setProfilePicture(Bitmap picture) {
        this.mBitmapIcon = picture;
    }


    @Override
    public int getType() {
        // Unknown types, TYPENOTIFICATION included, fall to GROUP_PICTURE.
        switch(mType)
        {
            case TYPENEWREPORT:
                return USER_PROFILE;
            case TYPENEWCOMMENT:
                return USER_PROFILE;
            case TYPENEWAGENDA:
                return GROUP_PICTURE;
            case TYPENEWGROUPAUTHRESPONSE:
                return GROUP_PICTURE;
            case TYPENEWMESSAGE:
                return USER_PROFILE;
            case TYPETRACKERALARM:
                return GROUP_PICTURE;
            case TYPEGEOFENCEUPDATE:
                return GROUP_PICTURE;
            default:
                return GROUP_PICTURE;
        }
    }

    @Override
    public int getIdentifier() {
        // Each case reads the key that matches the kind chosen in getType. For example, type 4
        // with payload {"userID":12} gives 12. If the key is missing the result is 0, because
        // getIntValue returns 0.
        switch(mType)
        {
            case TYPENEWREPORT:
                return getIntValue("userID");
            case TYPENEWCOMMENT:
                return getIntValue("userID");
            case TYPENEWAGENDA:
                return getIntValue("groupID");
            case TYPENEWGROUPAUTHRESPONSE:
                return getIntValue("siteID");
            case TYPENEWMESSAGE:
                return getIntValue("userID");
            case TYPETRACKERALARM:
                return getIntValue("siteID");
            case TYPEGEOFENCEUPDATE:
                return getIntValue("siteID");
            default:
                return getIntValue("siteID");
        }
    }
}
