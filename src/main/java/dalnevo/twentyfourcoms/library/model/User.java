/*
 * Holds an account's ID, name, email and optional Facebook link. Users sort by username, ignoring
 * case. The profile picture is exposed as a user profile keyed by the user ID.
 */
package dalnevo.twentyfourcoms.library.model;

import android.graphics.Bitmap;

import dalnevo.twentyfourcoms.library.ProfilePicture;

public class User implements Comparable<User>, ProfilePicture
{
    public int mUserID;

    public String mFacebookID;

    public String mUsername;

    public String mEmail;

    public boolean mHasProfilePicture;

    public Bitmap mProfilePicture;

    /**
     * True only when a non-empty Facebook ID is set.
     */
    public boolean isFacebookUser()
    {
        return mFacebookID != null && !mFacebookID.isEmpty();
    }

    /**
     * Compares usernames ignoring case, so "anna" and "Anna" compare equal; both usernames must be
     * non-null.
     */
    @Override
    public int compareTo(User another)
    {
        return this.mUsername.compareToIgnoreCase(another.mUsername);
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
