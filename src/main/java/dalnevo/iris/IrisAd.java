/*
 * Holds one advertisement's image link, downloaded bitmap and click-through link.
 */
package dalnevo.iris;

import android.graphics.Bitmap;

public class IrisAd
{
    public Bitmap mImage;
    public String mImageURL;
    public String mUrl;
}
