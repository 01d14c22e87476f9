/*
 * Plain data holder for a tracked device: its owning user and company, its phone identifiers and
 * its state.
 */
package dalnevo.twentyfourcoms.library.model;

public class Tracker
{
    public int mTrackerID;

    public int mDeviceID;

    public int mUserID;

    public String mDisplayName;

    public String mType;

    public String mIMEI;

    public String mIMSI;

    public String mPhoneNumber;

    public String mState;

    public int mCompanyID;
}
