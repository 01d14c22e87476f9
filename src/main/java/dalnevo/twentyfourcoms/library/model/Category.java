package dalnevo.twentyfourcoms.library.model;

import android.graphics.Bitmap;

import java.util.Locale;

/**
 * A category represents a subdomain of a group.
 * A category has an index and a color.
 *
 */
public class Category {
    public int mIndex;
    public int mCategoryID;
    public String mDescription;
    public int mBackgroundColor;
    public boolean mHasIcon;
    public Bitmap mCategoryImage;

    /**
     * Get the imagefilename for this category id.
     * example getImageName() = "3.jpeg"
     * @return string imagename
     */
    public String getImageName()
    {
        // The name is built from mCategoryID, not mIndex. %d uses ASCII digits.
        return String.format(Locale.US, "%d.jpeg",mCategoryID);
    }
}
