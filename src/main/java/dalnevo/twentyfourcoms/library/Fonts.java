/*
 * Loads three Lato typefaces from the app's assets into static fields, and every later caller
 * shares them. initFonts must run before any getter is used, or the getters return null.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {
    private static Typeface mTypeFaceBold;
    private static Typeface mTypeFaceRegular;
    private static Typeface mTypeFaceLight;

    public static void initFonts(Context context){
        mTypeFaceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
        mTypeFaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf");
        mTypeFaceLight = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Light.ttf");
    }

    public static Typeface getRegularFont(){
        return mTypeFaceRegular;
    }

    public static Typeface getLightFont(){
        return mTypeFaceLight;
    }

    public static Typeface getBoldFont(){
        return mTypeFaceBold;
    }
}
