package dalnevo.twentyfourcoms.library.model;

import android.graphics.Bitmap;

import dalnevo.twentyfourcoms.library.Base64;

import java.io.ByteArrayOutputStream;

/**
 * The attachment class represents an image for a report.
 * An image has two definitions selectedFromAlbum or fresh from cam.
 * fresh from cam is the default value.
 *
 */
public class ImageAttachment {
    public String mImagePath;//Location of the file in the internal storage
    public Bitmap mImage;
    public String mOriginalFileName;
    public boolean mSelectedFromAlbum;

    /**
     * Converts attachment to base64 uncompressed
     * @return String base 64 uncompressed
     */
    public String asBase64()
    {
        try
        {
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            // This is JPEG at quality 100, so it is still lossy. PNG sources also come out as JPEG
            // bytes.
            mImage.compress(Bitmap.CompressFormat.JPEG,100, baos);
            byte[] ar=baos.toByteArray();

            return Base64.encode(ar);
        }
        catch(Exception e)
        {
            // Any failure here, including a null mImage, returns "". Callers have to treat "" as
            // no data.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Converts attachment to base64 compressed
     * @return String base 64 compressed
     */
    public String asBase64Compressed()
    {
        try
        {
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            // Quality 90 gives smaller output than asBase64.
            mImage.compress(Bitmap.CompressFormat.JPEG,90, baos);
            byte[] ar=baos.toByteArray();

            return Base64.encode(ar);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Extracts and returns the extension of the image
     * @return String extension png, jpg etc
     */
    public String getExtension()
    {

        if(mOriginalFileName == null)
            return "";

        // Uses the last dot, so "photo.tar.jpg" gives "jpg" and "a." gives "". Case is kept and
        // the dot is not included.
        int punt = mOriginalFileName.lastIndexOf(".");
        if(punt == -1)
            return "";

        return mOriginalFileName.substring(punt+1,(mOriginalFileName.length()));
    }
    public String getExtensionFromPath()
    {
        if(mImagePath == null)
            return "";

        // Only the file name is searched, so a dot in a directory name does not count. For example,
        // "/a.b/c" gives "".
        int punt = mImagePath.lastIndexOf(".");
        if(punt == -1 || punt < mImagePath.lastIndexOf("/"))
            return "";

        return mImagePath.substring(punt+1,(mImagePath.length()));
    }
}
