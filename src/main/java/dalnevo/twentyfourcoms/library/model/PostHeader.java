/*
 * Pairs a post ID with its last-change timestamp; data only.
 */
package dalnevo.twentyfourcoms.library.model;

public class PostHeader {
    public int mPostID;
    public long mLastChangeDate;
}
