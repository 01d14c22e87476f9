/*
 * Plain data holder for the personal and address details of a tracker's user. The constructor sets
 * most text fields to empty strings so they can be shown or compared without null checks.
 */
package dalnevo.twentyfourcoms.library.model;

public class TrackerProfile
{
    public int mTrackerID;

    public String mUserName;

    public String mFirstName;

    public String mInsertion;

    public String mLastName;

    public long mBirthDay;

    public String mGivenName;

    public String mStreetName;

    public int mHouseNumber;

    public String mHouseNumberSuffix;

    public String mZipCode;

    public String mCity;

    public String mCountry;

    public String mEmail;

    public String mPhoneNumber;

    public String mMobilePhoneNumber;

    public String mFunction;

    public String mSex;

    public String mCompanyName;

    /**
     * mSex and mCompanyName are not set here and stay null until assigned.
     */
    public TrackerProfile()
    {
        mUserName = "";
        mFirstName = "";
        mInsertion = "";
        mLastName = "";
        mGivenName = "";
        mStreetName= "";
        mHouseNumberSuffix= "";
        mZipCode= "";
        mCity= "";
        mCountry= "";
        mEmail= "";
        mPhoneNumber= "";
        mMobilePhoneNumber= "";
        mFunction= "";

    }
}
