package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves and loads pictures and files in fixed subdirectories of the app's external files
 * directories. Pictures go under the pictures type and other files under the downloads type.
 * Failures are printed or turned into null or false and never thrown to callers.
 */
public class FileCacher {

    /**
     * Max image size before scaling.
     */
    private static final int MAXIMAGESIZE = 1024;

    /**
     * Save a image for a post using the post id as the file name.
     *
     * @param context         A context of the current state of the application.
     * @param postFileName The name of the file that will be used.
     * @param bitmap       Bitmap which will be saved.
     */
    public static void savePostPicture(Context context, String postFileName, Bitmap bitmap) {
        // If the directory getter returns null, File(null, name) treats the name as a path of its
        // own.
        File file = new File(getPostPictureDir(context), postFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so compress ignores the quality argument 100. The bitmap is written
            // at its current pixel size.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // A failure, such as a missing directory, is only printed. The method returns
            // normally, so callers cannot tell a saved file from a failed one.
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save a image for a agenda using the agenda id as the file name.
     *
     * @param context         A context of the current state of the application.
     * @param agendaFileName The name of the file that will be used.
     * @param bitmap       Bitmap which will be saved.
     */
    public static void saveAgendaPicture(Context context, String agendaFileName, Bitmap bitmap) {
        // Same pattern as savePostPicture, writing into the agenda picture directory.
        File file = new File(getAgendaPictureDir(context), agendaFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save a image for a profile picture using the profile id as the file name.
     *
     * @param context         A context of the current state of the application.
     * @param profileFileName The name of the file that will be used.
     * @param bitmap          Bitmap which will be saved.
     */
    public static void saveProfilePicture(Context context, String profileFileName, Bitmap bitmap) {
        File file = new File(getProfilePictureDir(context), profileFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save a image for a group using the group id as a file name.
     *
     * @param context A context of the current state of the application.
     * @param groupFileName  The name of the file that will be used.
     * @param bitmap Bitmap which will be saved.
     */
    public static void saveGroupPicture(Context context, String groupFileName, Bitmap bitmap) {
        File file = new File(getGroupPictureFilesDir(context), groupFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save a image for a chat group using the chat group id as a file name.
     *
     * @param context         A context of the current state of the application.
     * @param groupFileName The name of the file that will be used.
     * @param bitmap          Bitmap which will be saved.
     */
    public static void saveChatGroupPicture(Context context, String groupFileName, Bitmap bitmap) {
        File file = new File(getChatGroupPictureFilesDir(context), groupFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save a image for a message using the message id as a file name.
     *
     * @param context         A context of the current state of the application.
     * @param messageFileName The name of the file that will be used.
     * @param bitmap          Bitmap which will be saved.
     */
    public static void saveMessagePicture(Context context, String messageFileName, Bitmap bitmap) {
        File file = new File(getMessagePictureDir(context), messageFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save a image for a category using the category id as a file name.
     *
     * @param context           A context of the current state of the application.
     * @param categoryFileName  The name of the file that will be used.
     * @param bitmap            Bitmap which will be saved.
     */
    public static void saveCategoryPicture(Context context, String categoryFileName, Bitmap bitmap) {
        File file = new File(getCategoryPictureDir(context), categoryFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save a image for a point of interest using the POI id as a file name.
     *
     * @param context           A context of the current state of the application.
     * @param poiFileName   The name of the file that will be used.
     * @param bitmap            Bitmap which will be saved.
     */
    public static void savePOIPicture(Context context, String poiFileName, Bitmap bitmap) {
        File file = new File(getPOIPictureDir(context), poiFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets a Bitmap of the Post picture if present.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName Name of the file.
     * @return A Bitmap if it exists, null otherwise.
     */
    public static Bitmap getPostPicture(Context context, String fileName) {
        File postFile = new File(getPostPictureDir(context), fileName);
        // Null covers both a missing file and one that could not be decoded or rotated.
        return getImageFromPath(postFile.getAbsolutePath());
    }

    /**
     * Gets a Bitmap of a Profile picture if present.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName Name of the file.
     * @return A Bitmap if it exists, null otherwise.
     */
    public static Bitmap getProfilePicture(Context context, String fileName) {
        File profileFile = new File(getProfilePictureDir(context), fileName);
        return getImageFromPath(profileFile.getAbsolutePath());
    }

    /**
     * Gets a Bitmap of a file if present.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName Name of the file.
     * @return A Bitmap if it exists, null otherwise.
     */
    public static Bitmap getGroupPicture(Context context, String fileName) {
        File groupFile = new File(getGroupPictureFilesDir(context), fileName);
        return getImageFromPath(groupFile.getAbsolutePath());
    }

    /**
     * Gets a Bitmap of a file if present.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName Name of the file.
     * @return A Bitmap if it exists, null otherwise.
     */
    public static Bitmap getChatGroupPicture(Context context, String fileName) {
        File chatGroupFile = new File(getChatGroupPictureFilesDir(context), fileName);
        return getImageFromPath(chatGroupFile.getAbsolutePath());
    }

    /**
     * Gets a Bitmap of a message if present.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName Name of the file.
     * @return A Bitmap if it exists, null otherwise.
     */
    public static Bitmap getMessagePicture(Context context, String fileName) {
        File messageFile = new File(getMessagePictureDir(context), fileName);
        return getImageFromPath(messageFile.getAbsolutePath());
    }

    /**
     * Gets a Bitmap of a agenda picture if present.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName Name of the file.
     * @return A Bitmap if it exists, null otherwise.
     */
    public static Bitmap getAgendaPicture(Context context, String fileName) {
        File agendaFile = new File(getAgendaPictureDir(context), fileName);
        return getImageFromPath(agendaFile.getAbsolutePath());
    }


    /**
     * Gets a Bitmap of a category picture if present.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName Name of the file.
     * @return A Bitmap if it exists, null otherwise.
     */
    public static Bitmap getCategoryPicture(Context context, String fileName) {
        File categoryFile = new File(getCategoryPictureDir(context), fileName);
        return getImageFromPath(categoryFile.getAbsolutePath());
    }

    /**
     * Gets a Bitmap of a POI picture if present.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName Name of the file.
     * @return A Bitmap if it exists, null otherwise.
     */
    public static Bitmap getPOIPicture(Context context, String fileName) {
        File categoryFile = new File(getPOIPictureDir(context), fileName);
        return getImageFromPath(categoryFile.getAbsolutePath());
    }

    /**
     * Gets a File in the message files directory of the application.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The name of the file
     * @return The file in that directory
     */
    public static File getMessageFile(Context context, String fileName) {
        // Only builds the path, so the file itself may not exist. Resolving the directory creates
        // it as a side effect.
        return new File(getMessageFilesDir(context), fileName);
    }


    /**
     * Gets a File in the agenda files directory of the application.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The name of the file
     * @return The file in that directory
     */
    public static File getAgendaFile(Context context, String fileName) {
        return new File(getAgendaFilesDir(context), fileName);
    }

    /**
     * Gets a File in the post files directory of the application.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The name of the file
     * @return The file in that directory
     */
    public static File getPostFile(Context context, String fileName) {
        return new File(getPostFilesDir(context), fileName);
    }

    /**
     * Gets a File in the POI files directory of the application.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The name of the file
     * @return The file in that directory
     */
    public static File getPOIFile(Context context, String fileName) {
        return new File(getPOIFilesDir(context), fileName);
    }

    /**
     * Deletes a file in the message files directory of the application.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The name of the file
     * @return True if the file is deleted, false otherwise.
     */
    public static boolean removeMessageFile(Context context, String fileName) {
        File messageFile = getMessageFile(context, fileName);
        // exists() is checked first, so a missing file gives false without calling delete.
        return messageFile.exists() && messageFile.delete();
    }

    /**
     * Removes a message picture from the message pictures directory.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The file name of the message picture.
     * @return True if deleted, false otherwise.
     */
    public static boolean removeMessagePicture(Context context, String fileName) {
        File messageFile = new File(getMessagePictureDir(context), fileName);
        return messageFile.exists() && messageFile.delete();
    }

    /**
     * Removes a post picture from the post pictures directory.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The file name of the post picture.
     * @return True if deleted, false otherwise.
     */
    public static boolean removePostPicture(Context context, String fileName) {
        File messageFile = new File(getPostPictureDir(context), fileName);
        return messageFile.exists() && messageFile.delete();
    }

    /**
     * Removes a agenda picture from the agenda pictures directory.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The file name of the agenda picture.
     * @return True if deleted, false otherwise.
     */
    static boolean removeAgendaPicture(Context context, String fileName) {
        File agendaFile = new File(getAgendaPictureDir(context), fileName);
        return agendaFile.exists() && agendaFile.delete();
    }

    /**
     * Removes a agenda file from the agenda files directory.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The file name of the agenda file.
     * @return True if deleted, false otherwise.
     */
    static boolean removeAgendaFile(Context context, String fileName) {
        File agendaFile = new File(getAgendaFilesDir(context), fileName);
        return agendaFile.exists() && agendaFile.delete();
    }

    /**
     * Removes a POI picture from the POI pictures directory.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The file name of the POI picture.
     * @return True if deleted, false otherwise.
     */
    static boolean removePOIPicture(Context context, String fileName) {
        File poiFile = new File(getPOIPictureDir(context), fileName);
        return poiFile.exists() && poiFile.delete();
    }

    /**
     * Removes a group picture from the group files directory.
     *
     * @param context  A Context of the current state of the application.
     * @param fileName The file name of the group picture.
     * @return True if deleted, false otherwise.
     */
    static boolean removeGroupPicture(Context context, String fileName) {
        File groupFile = new File(getGroupPictureFilesDir(context), fileName);
        return groupFile.exists() && groupFile.delete();
    }

    /**
     * Removes a category picture from the category files directory.
     *
     * @param context  A Context of the current state of the application.
     * @param categoryName The file name of the category picture.
     * @return True if deleted, false otherwise.
     */
    public static boolean removeCategoryPicture(Context context, String categoryName) {
        File categoryFile = new File(getCategoryPictureDir(context), categoryName);
        return categoryFile.exists() && categoryFile.delete();
    }

    /**
     * Clears the whole cache by deleting the different subdirectories.
     */
    static void clearCache(Context context) {
        // Each call deletes one independent directory, including the directory itself. The
        // matching getter recreates it on next use, so the order does not matter.
        FileCacher.clearPostfilePictureCache(context);
        FileCacher.clearPostPictureCache(context);
        FileCacher.clearMessagePictureCache(context);
        FileCacher.clearAgendaPictureCache(context);
        FileCacher.clearGroupPictureDirectory(context);
        FileCacher.clearChatGroupPictureDirectory(context);
        FileCacher.clearCategoryPictureDirectory(context);
        FileCacher.clearPOIPictureDirectory(context);
    }

    /**
     * Deletes all post pictures from the caching directory.
     *
     * @param context A Context of the current state of the application.
     */
    private static void clearPostPictureCache(Context context) {
        File postPictureDir = getPostPictureDir(context);
        // clearDirectory also removes the now empty directory. The next getPostPictureDir call
        // creates it again.
        FileCacher.clearDirectory(postPictureDir);
    }

    /**
     * Deletes all message pictures from the caching directory.
     *
     * @param context A Context of the current state of the application.
     */
    private static void clearMessagePictureCache(Context context) {
        File messageFilesDir = getMessagePictureDir(context);
        FileCacher.clearDirectory(messageFilesDir);
    }

    /**
     * Deletes all agenda pictures from the caching directory.
     *
     * @param context A Context of the current state of the application.
     */
    private static void clearAgendaPictureCache(Context context) {
        File agendaFilesDir = getAgendaPictureDir(context);
        FileCacher.clearDirectory(agendaFilesDir);
    }

    /**
     * Deletes all profile pictures from the caching directory.
     *
     * @param context A Context of the current state of the application.
     */
    private static void clearPostfilePictureCache(Context context) {
        File profilePictureDir = getProfilePictureDir(context);
        FileCacher.clearDirectory(profilePictureDir);
    }

    /**
     * Deletes all group files from the caching directory.
     *
     * @param context A Context of the current state of the application.
     */
    private static void clearGroupPictureDirectory(Context context) {
        File groupPictureDir = getGroupPictureFilesDir(context);
        FileCacher.clearDirectory(groupPictureDir);
    }


    /**
     * Deletes all chat group files from the caching directory.
     *
     * @param context A Context of the current state of the application.
     */
    private static void clearChatGroupPictureDirectory(Context context) {
        File chatGroupPictureDir = getChatGroupPictureFilesDir(context);
        FileCacher.clearDirectory(chatGroupPictureDir);
    }

    /**
     * Clears the category files from the caching directory.
     *
     * @param context A Context of the current state of the application.
     */
    private static void clearCategoryPictureDirectory(Context context) {
        File categoryDir = getCategoryPictureDir(context);
        FileCacher.clearDirectory(categoryDir);
    }

    /**
     * Clears the POI files from the caching directory.
     *
     * @param context A Context of the current state of the application.
     */
    private static void clearPOIPictureDirectory(Context context) {
        File POIPictureDir = getPOIPictureDir(context);
        FileCacher.clearDirectory(POIPictureDir);
    }

    /**
     * Deletes all files in a directory and then the directory itself.
     *
     * @param dir The directory to delete all files from.
     * @return If the directory was deleted.
     */
    private static boolean clearDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // children is null if the directory could not be listed.
            if (children != null) {
                // Only direct children are deleted. File.delete fails on a non-empty subdirectory,
                // which is logged and then also makes the final directory delete fail.
                for (String child : children) {
                    File postFile = new File(dir, child);
                    if (!postFile.delete()) {
                        Log.d("fileCacher", "failed to remove file");
                    }
                }
            }
        }
        // False when the directory was absent or still holds an entry that could not be removed.
        return (dir.exists() && dir.delete());
    }

    /**
     * Create a bitmap from a filepath. If it exists use the size of the max image size.
     *
     * @param img_path File path of the image.
     * @return The reduced in size bitmap, or null if it could not be loaded.
     */
    static Bitmap getImageFromPath(String img_path) {
        // Two-pass decode: the first pass reads only the dimensions to choose a sample size, then
        // the pixels are decoded already reduced. This keeps a large image from being loaded at
        // full resolution.
        BitmapFactory.Options o = new BitmapFactory.Options();

        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight. Those are -1 when the file is missing or unreadable.
        o.inJustDecodeBounds = true;
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha channel.
        // It is a preference the decoder may not honor.
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inDither = true;
        BitmapFactory.decodeFile(img_path, o);

        // A -1 size from a failed bounds pass skips scaling and gives 1. The second decode then
        // returns null and the method returns null.
        int scale = calculateInSampleSize(o, MAXIMAGESIZE, MAXIMAGESIZE);
        o.inSampleSize = scale;

        o.inJustDecodeBounds = false;
        Bitmap bitmap;
        try {
            // Reuses the same options with bounds-only off. The dimension fields from the first
            // pass are overwritten.
            bitmap = BitmapFactory.decodeFile(img_path, o);
            if (bitmap == null) {
                return null;
            }

            // Rotate the bitmap according to its EXIF orientation.
            float rotate;
            // Files without an orientation tag fall back to ORIENTATION_NORMAL and are not
            // rotated.
            ExifInterface exif = new ExifInterface(img_path);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled. Mirrored orientations fall to the default
            // and are shown without any flip or rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                default:
                    rotate = 0;
                    break;
            }

            if (rotate > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);

                // For 90 and 270 degrees the result has width and height swapped. Filtering
                // smooths the resampled pixels.
                bitmap = Bitmap.createBitmap(bitmap,
                        0, 0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix, true);
            }
        } catch (Exception streamex) {
            // Catches failures reading EXIF or rotating. OutOfMemoryError is an Error, not an
            // Exception, so it still propagates.
            return null;
        }

        return bitmap;

    }

    /**
     * Get the directory where profile picture are cached.
     * Returns null if the directory could not be created.
     *
     * @param context A Context of the current state of the application.
     * @return The File at the directory.
     */
    private static File getProfilePictureDir(Context context) {
        // mkdir creates only the last path element, so this relies on the parent from
        // getExternalFilesDir being present. The subdirectory name is the on-disk key: renaming it
        // leaves earlier cached pictures unreachable.
        File pdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "profilepictures");
        if (!pdir.exists()) {
            if (!pdir.mkdir()) {
                return null;
            }
        }
        return pdir;
    }

    /**
     * Returns a file which points to a directory on the external storage device used to cache message pictures.
     * @param context The context of the current state of the application
     * @return A file which points to the directory where message pictures are cached.
     */
    private static File getMessagePictureDir(Context context) {
        File gdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "messagepictures");
        if (!gdir.exists()) {
            if (!gdir.mkdir()) {
                return null;
            }
        }
        return gdir;
    }

    /**
     * Returns a file which points to a directory on the external storage device used to cache message files.
     * @param context The context of the current state of the application
     * @return A file which points to the directory where message files are cached.
     */
    private static File getMessageFilesDir(Context context) {
        // Downloads type directory, so clearing the picture caches never touches message files.
        File gdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "messagefiles");
        if (!gdir.exists()) {
            if (!gdir.mkdir()) {
                return null;
            }
        }
        return gdir;
    }

    /**
     * Directory where you can store post pictures.
     *
     * @param context A Context of the current state of the application.
     * @return The directory as a File
     */
    private static File getPostPictureDir(Context context) {
        File pdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "postpictures");
        if (!pdir.exists()) {
            if (!pdir.mkdir()) {
                return null;
            }
        }
        return pdir;
    }

    /**
     * Directory where you can store post files.
     *
     * @param context A Context of the current state of the application.
     * @return The directory as a File
     */
    private static File getPostFilesDir(Context context) {
        // Also under the downloads type directory and not included in clearCache.
        File fdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "postfiles");
        if (!fdir.exists()) {
            if (!fdir.mkdir()) {
                return null;
            }
        }
        return fdir;
    }

    /**
     * Directory where you can store POI files.
     *
     * @param context A Context of the current state of the application.
     * @return The directory as a File
     */
    private static File getPOIFilesDir(Context context) {
        File fdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "poifiles");
        if (!fdir.exists()) {
            if (!fdir.mkdir()) {
                return null;
            }
        }
        return fdir;
    }

    /**
     * Directory where you can store agenda pictures.
     *
     * @param context A Context of the current state of the application.
     * @return The directory as a File
     */
    private static File getAgendaPictureDir(Context context) {
        File pdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "agendapictures");
        if (!pdir.exists()) {
            if (!pdir.mkdir()) {
                return null;
            }
        }
        return pdir;
    }

    /**
     * Directory where you can store agenda files.
     *
     * @param context A Context of the current state of the application.
     * @return The directory as a File
     */
    private static File getAgendaFilesDir(Context context) {
        File adir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "agendafiles");
        if (!adir.exists()) {
            if (!adir.mkdir()) {
                return null;
            }
        }
        return adir;
    }

    /**
     * Directory where you can find group picture filed.
     *
     * @param context A Context of the current state of the application.
     * @return The directory as a File
     */
    private static File getGroupPictureFilesDir(Context context) {
        File fdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "grouppicture");
        if (!fdir.exists()) {
            if (!fdir.mkdir()) {
                return null;
            }
        }
        return fdir;
    }

    /**
     * Directory where you can find chat group picture filed.
     *
     * @param context A Context of the current state of the application.
     * @return The directory as a File
     */
    private static File getChatGroupPictureFilesDir(Context context) {
        File fdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "chatgrouppicture");
        if (!fdir.exists()) {
            if (!fdir.mkdir()) {
                return null;
            }
        }
        return fdir;
    }

    /**
     * Directory where you can find category picture filed.
     *
     * @param context A Context of the current state of the application.
     * @return The directory as a File
     */
    private static File getCategoryPictureDir(Context context) {
        File fdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "categorypicture");
        if (!fdir.exists()) {
            if (!fdir.mkdir()) {
                return null;
            }
        }
        return fdir;
    }

    /**
     * Directory where you can find POI picture filed.
     *
     * @param context A Context of the current state of the application.
     * @return The directory as a File
     */
    private static File getPOIPictureDir(Context context) {
        File fdir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "poipicture");
        if (!fdir.exists()) {
            if (!fdir.mkdir()) {
                return null;
            }
        }
        return fdir;
    }

    /* Checks to see if external storage is available for reading and writing. */
    public boolean isExternalStorageWritable() {
        // MEDIA_MOUNTED means mounted with read and write access. These checks are instance
        // methods, so they need a FileCacher object.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks to see if external storage is available for reading.
     *
     * @return If the external storage can be read.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable but not as writable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                state);
    }

    /**
     * For a given Bitmap object and a desired width and height, calculates the sample size needed.
     *
     * @param options   The BitmapFactory.Options object containing actual Bitmap dimensions
     * @param reqWidth  The desired width for the resultant Bitmap.
     * @param reqHeight The desired height for the resultant Bitmap.
     * @return A sample size to pass to BitmapFactory interface when loading this image.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                             int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;

        // Filled by the bounds-only decode. Both are -1 after a failed read, which skips the
        // scaling branch and returns 1.
        int height = options.outHeight;
        int width = options.outWidth;

        // Example with 4000x3000 and 1024: the halves are 2000x1500. 2000 > 1024 and 1500 > 1024
        // gives 2, then 1000 is not > 1024, so it stops at 2 and decodes about 2000x1500. Both
        // sides must exceed the target, so a 1500x1500 image keeps 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static long getSizeInBytes(final Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        // getRowBytes includes any row padding, so this can exceed width times bytes per pixel
        // times height. A null bitmap counts as 0 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
