/*
 * Pairs an item ID with its last change date, stored as a long.
 */
package dalnevo.twentyfourcoms.library.model;

public class ItemHeader {
    public int mItemID;
    public long mLastChangeDate;
}
