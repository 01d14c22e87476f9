package dalnevo.twentyfourcoms.library.model;

import dalnevo.twentyfourcoms.library.R;

/**
 * Represents a file attached in a communication item.
 * An attachment has a fileName, a serverFileName
 * and a fileData.
 *
 *
 */
public class Attachment {
    public String mFileName;
    public String mServerFileName;
    public String mExtension;

    public String mFileData;

    /**
     * Determines the icon for the attachment.
     * This will finally be placed in the imageview.
     * @return an int relative to the drawable folder.
     */
    public int getFileTypeIcon()
    {
        // Comparisons are case-sensitive and expect no leading dot, so "PDF" or ".pdf" gets the
        // generic icon.
        if( mExtension.equals("doc") || mExtension.equals("docx") )
            return R.drawable.icon_file_doc;
        if( mExtension.equals("pdf") )
            return R.drawable.icon_file_pdf;
        if(mExtension.equals("xls") || mExtension.equals("xlsx") )
            return R.drawable.icon_file_xls;
        // Only "pptx" is matched here. "ppt" gets the generic icon.
        if(mExtension.equals("pptx") )
            return R.drawable.icon_file_ppt;
        // Images get the same generic icon as the fallback below.
        if(mExtension.equals("png") || mExtension.equals("jpg") || mExtension.equals("jpeg") )
            return R.drawable.icon_fileother;

        return R.drawable.icon_fileother;
    }

    /**
     * Check if the attachment is marked as a video
     * @return boolean is video
     */
    public boolean isVideo()
    {
        // Only a lowercase "mp4" counts as video.
        if(mExtension.equals("mp4"))
            return true;

        return false;
    }

    /**
     * Check if the attachment is marked as a image
     * @return boolean is image
     */
    public boolean isImage()
    {
        if(mExtension.equals("png") || mExtension.equals("jpg") || mExtension.equals("jpeg"))
            return true;

        return false;
    }
}
