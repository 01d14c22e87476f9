/*
 * Plain holder for a user's profile data as public fields: name parts, contact numbers and email,
 * an address split into street, house number, suffix, zip code, city and country, plus birthday,
 * username and company details.
 */
package dalnevo.twentyfourcoms.library.model;

public class Profile {
    public int mUserID;
    public String mFirstName;
    public String mInsertion;
    public String mLastName;
    public String mEmail;
    public String mSex;
    public String mPhoneNumber;
    public String mMobilePhoneNumber;
    public String mStreetName;
    public int mHouseNumber;
    public String mHouseNumberSuffix;
    public String mZipCode;
    public String mCity;
    public String mCountry;
    public long mBirthDay;
    public String mUsername;
    public String mCompanyName;
    public String mFunction;
    public String mGivenName;
}
