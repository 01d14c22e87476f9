/*
 * Describes an object holding a bitmap picture with one of three type codes and an integer
 * identifier, and lets the picture be replaced.
 */
package dalnevo.twentyfourcoms.library;

import android.graphics.Bitmap;

public interface ProfilePicture {
    public static final int USER_PROFILE = 1;
    public static final int GROUP_PICTURE = 2;
    public static final int CHAT_GROUP_PICTURE = 3;

    public int getType();

    public int getIdentifier();

    public Bitmap getProfilePicture();

    public void setProfilePicture(Bitmap profilePicture);
}
