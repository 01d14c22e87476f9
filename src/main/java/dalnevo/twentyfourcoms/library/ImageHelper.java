package dalnevo.twentyfourcoms.library;

import android.graphics.Bitmap;

/**
 * Loads pictures picked from the gallery or taken with the camera.
 */
public class ImageHelper {

    /**
     * Decodes the image at the path, scaled down and turned upright by its EXIF orientation
     * (FileCacher's loader).
     *
     * @param path file path of the image
     * @return the bitmap, or null if it could not be loaded
     */
    public static Bitmap getImageFromPath(String path) {
        return FileCacher.getImageFromPath(path);
    }
}
