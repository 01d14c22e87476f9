/*
 * Contract for objects that hold a bitmap for display, with a setter and a getter.
 */
package dalnevo.twentyfourcoms.library;

import android.graphics.Bitmap;

public interface DisplayImage
{
    void setDisplayImage(Bitmap bitmap);

    Bitmap getDisplayImage();
}
