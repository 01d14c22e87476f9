/*
 * A post ID and last-change timestamp plus an integer index; data only.
 */
package dalnevo.twentyfourcoms.library.model;

public class PostIndexHeader {
    public int mPostID;
    public long mLastChangeDate;
    public int mIndex;
}
