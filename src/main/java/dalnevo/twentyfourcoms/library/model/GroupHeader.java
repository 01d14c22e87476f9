package dalnevo.twentyfourcoms.library.model;

/**
 * Represents a group header containing info to check for an update
 */
public class GroupHeader {
    /**
     * Only the ID, last change time and authorization state, without any group content.
     */
    public int mGroupID;
    public long mLastChangeDate;
    public boolean mWaitingForAuthorization;
}
