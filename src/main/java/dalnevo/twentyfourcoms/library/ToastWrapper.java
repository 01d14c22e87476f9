/*
 * Shows a toast from either a string resource ID or a literal string. Any exception thrown while
 * creating or showing it is printed and swallowed, so callers never see a failure.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.widget.Toast;

public class ToastWrapper {

    public static void displayMessage(Context context, int stringResourceID, int length) {
        try {
            Toast.makeText(context, stringResourceID, length).show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void displayMessage(Context context, String string, int length) {
        try {
            Toast.makeText(context, string, length).show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
