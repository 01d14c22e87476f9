package dalnevo.twentyfourcoms.library;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gives the camera app a file to write a new photo to.
 */
public class CameraHelper {

    /**
     * A new, not yet existing .jpg file in the public pictures directory. Callers ask for
     * WRITE_EXTERNAL_STORAGE first.
     *
     * @return the file for MediaStore.EXTRA_OUTPUT
     */
    public static File getImageFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            android.util.Log.e(CameraHelper.class.getSimpleName(), "Cannot create " + dir.getPath());
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        // Two photos within one second get a counter.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        return file;
    }
}
