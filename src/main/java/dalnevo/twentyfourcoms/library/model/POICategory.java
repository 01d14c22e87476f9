/*
 * Holds a category's numeric ID and description, both public and set by the constructor.
 */
package dalnevo.twentyfourcoms.library.model;

public class POICategory {
    public int mPOICategoryID;
    public String mDescription;

    public POICategory(int id, String description) {
        mPOICategoryID = id;
        mDescription = description;
    }
}
