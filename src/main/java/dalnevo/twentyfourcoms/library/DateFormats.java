/*
 * Holds four shared date formatters, one per pattern, and hands the same instances to every
 * caller.
 */
package dalnevo.twentyfourcoms.library;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats
{
    /**
     * Set to UTC in the static block; the other formatters keep the device's default time zone.
     */
    private static SimpleDateFormat DATE_FORMAT_MESSAGE  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat DATE_FORMAT_TIME_FIRST = new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault());
    private static SimpleDateFormat DATA_FORMAT_NO_YEAR = new SimpleDateFormat("dd-MM HH:mm", Locale.getDefault());
    private static SimpleDateFormat DATE_FORMAT_BIRTH = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    static{
        DATE_FORMAT_MESSAGE.setTimeZone(TimeZone.getTimeZone("UTC"));
        DATA_FORMAT_NO_YEAR.setTimeZone(TimeZone.getDefault());
    }
    /**
     * Empty; calling it loads the class, which runs the static block and builds the formatters.
     */
    public static void init() {}

    public static synchronized SimpleDateFormat getStandardDateFormat() {
        return DATE_FORMAT_MESSAGE;
    }

    public static synchronized SimpleDateFormat getNoYearDateFormat() { return DATA_FORMAT_NO_YEAR; }

    public static synchronized SimpleDateFormat getTimeFirstDateFormat() { return DATE_FORMAT_TIME_FIRST; }

    public static synchronized SimpleDateFormat getBirthDateFormat() { return DATE_FORMAT_BIRTH; }
}
