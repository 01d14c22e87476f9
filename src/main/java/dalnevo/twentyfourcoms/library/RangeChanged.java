/*
 * Plain data holder with two public int fields and one boolean, no logic.
 */
package dalnevo.twentyfourcoms.library;

public class RangeChanged {
    public int mFrom;
    public int mCount;
    public boolean mUpdated;
}
