/*
 * Holds a group's permission and delivery flags, its categories, points of interest, forms,
 * geofences and supplementary details, and its icon and background images. It implements
 * ProfilePicture, so the group icon can be read and replaced through that interface. Through the
 * interface the group reports the GROUP_PICTURE type and uses mGroupID as its identifier.
 */
package dalnevo.twentyfourcoms.library.model;

import android.graphics.Bitmap;

import dalnevo.twentyfourcoms.library.ProfilePicture;

import java.util.List;

/**
 * A group is one of the following things:
 * - an istance of a big organisation
 * - a collection of functionality in reference to a Site
 * - a possible way of interaction between user and site
 *
 *
 */
public class Group implements ProfilePicture
{

    public int mGroupID;//identifier

    public String mName;
    public String mDescription;
    public String mEmergencyNumber;

    public boolean mAwaitingAuthentication;
    public boolean mAllowPublicPosts;
    public boolean mAllowAnonymousPosts;
    public boolean mAllowLocationBasedPosts;
    public boolean mAllowPrivatePosts;
    public boolean mAllowStarRating;

    public boolean mUploadLocation;
    public boolean mLocationUploadEnabled;
    public boolean mLocationReceiveEnabled;
    public boolean mAllowEmail;

    public boolean mReceiveNotification;
    public boolean mReceiveEmail;
    public boolean mReceiveLocation;
    public boolean mAllowLike;
    public boolean mShareUsers;
    public boolean mHandleEmergency;
    public boolean mOrganisationChat;

    public List<Category> mCategories;
    public List<POI> mPOIS;
    public List<Form> mForms;
    public List<GeoFence> mGeoFences;


    public Bitmap mBackgroundImage;//groupbackground image
    public Bitmap mBitmapIcon;
    public int mBackgroundColor;

    public boolean mHasGroupIcon;
    public boolean mHasBackgroundIcon;

    public int mUserID;
    public String mGroupCode;

    public List<SupplementaryDetail> mSupplementaryDetails;

    public long mLastChangeDate;

    public boolean hasEmergencyNumber()
    {
        // A null or empty number means there is none. A number made only of spaces still counts as
        // present.
        return mEmergencyNumber != null && !mEmergencyNumber.isEmpty();
    }

    public boolean hasRequiredUnansweredSupplementaryDetails()
    {
        // A group with no detail list has nothing left to answer.
        if(mSupplementaryDetails == null)
            return false;

        for(SupplementaryDetail sd : mSupplementaryDetails)
        {
            // Null entries are skipped, so they never count as unanswered.
            if(sd == null)
                continue;

            // Returns at the first detail that is both required and not answered, as judged by
            // SupplementaryDetail.isAnswered. Optional details never make this true.
            if(sd.mRequired && !sd.isAnswered())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public Bitmap getProfilePicture() {
        return mBitmapIcon;
    }

    @Override
    public void setProfilePicture(Bitmap picture) {
        // The same field backs getProfilePicture, so it returns this bitmap afterwards.
        this.mBitmapIcon = picture;
    }

    @Override
    public int getType() {
        return GROUP_PICTURE;
    }

    @Override
    public int getIdentifier() {
        return mGroupID;
    }
}
