package dalnevo.twentyfourcoms.library.model;

import android.graphics.Bitmap;

import dalnevo.twentyfourcoms.library.ProfilePicture;

import java.util.List;

/**
 * Represents an item in the organizer.
 * The organizeritem can contain the following
 * fields:
 * - subject: subject of the agendapoint
 * - body: relative to the subject you can enter more information
 * - statusDescription: indicates the status of the agendapoint (fex in progress)
 * - id
 * - groupname: name of the group the agendapoint is in.
 * - createDate: creation date of the item.
 * - dueDate: the date the item will be due.
 * - groupID: ID of the group the item is in.
 * - read: un/read marker
 * - attachments: attachment related to this item
 *
 */
public class OrganizerItem implements ProfilePicture {
    public String mSubject;
    public String mBody;
    public String mStatusDescription;
    public int mStatusID;
    public int mID;
    public String mGroupName;
    public long mCreateDate;
    public long mDueDate;
    public int mGroupID;
    public boolean mRead;
    public List<Attachment> mAttachments;

    /**
     * The item's picture is its group's icon, not a picture of the item.
     */
    private Bitmap mGroupIcon;

    @Override
    public Bitmap getProfilePicture() {
        return mGroupIcon;
    }

    @Override
    public void setProfilePicture(Bitmap picture) {
        this.mGroupIcon = picture;
    }

    /**
     * Type 2 with mGroupID is the same pair Group returns for that group.
     */
    @Override
    public int getType() {
        return GROUP_PICTURE;
    }

    @Override
    public int getIdentifier() {
        return mGroupID;
    }
}
