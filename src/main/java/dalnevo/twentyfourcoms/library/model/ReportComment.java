/*
 * Holds one comment on a report: its author, its text and its nested replies. It carries the
 * author's profile picture through the ProfilePicture interface, which identifies it as a user
 * profile keyed by the author's user ID.
 */
package dalnevo.twentyfourcoms.library.model;

import android.graphics.Bitmap;

import dalnevo.twentyfourcoms.library.ProfilePicture;

import java.util.ArrayList;
import java.util.List;

public class ReportComment implements ProfilePicture
{
    public int mReportID;

    public int mCommentID;

    public  int mUserID;

    public int mParentID;

    public String mUsername;

    public String mFacebookID;

    public String mMessage;

    public long mCreateDate;

    /**
     * The constructor sets this to an empty list, so replies can be added without a null check.
     */
    public List<ReportComment> mChildComments;

    private Bitmap mProfilePicture;

    public ReportComment()
    {
        mChildComments = new ArrayList<ReportComment>();
    }

    @Override
    public Bitmap getProfilePicture()
    {
        return mProfilePicture;
    }

    @Override
    public void setProfilePicture(Bitmap profilePicture)
    {
        mProfilePicture = profilePicture;
    }

    @Override
    public int getType()
    {
        return USER_PROFILE;
    }

    @Override
    public int getIdentifier()
    {
        return mUserID;
    }
}
