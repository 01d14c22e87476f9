package dalnevo.twentyfourcoms.library;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Every method does nothing when the activity is null.
 */
public class InputHelper {

    /**
     * Method that hides the keyboard of the view with focus in the given activity
     * 
     * @param activity
     *            : Activity with focused view
     */
    public static void hideKeyBoardOfViewWidthFocus(Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                // With no focused view there is no window token to hide the keyboard from, so
                // nothing is done.
                InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it open.
                m.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Method that hides the keyboard when the focused view is changed
     * 
     * @param activity
     */
    public static void hideKeyBoard(Activity activity) {
        if (activity != null) {
            // setSoftInputMode replaces the whole mode. A state call here and an adjust call below
            // overwrite each other rather than combine.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Method that displays the keyboard when the focused view is changed
     * 
     * @param activity
     */
    public static void showKeyBoard(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Method that resizes the layout when the keyboard is displayed
     * 
     * @param activity
     */
    public static void setInputModeResize(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Method that pans the layout when the keyboard is displayed
     * 
     * @param activity
     */
    public static void setInputModeAdjustPan(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
}
