/*
 * Turns dp lengths into pixels for the current screen's density.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density independent pixels to pixels.
 */
public class DpToPix {

    public static float dpToPx(Context context, float dp) {
        // For example, 8 dp on a screen of density 2.0 gives 16.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
