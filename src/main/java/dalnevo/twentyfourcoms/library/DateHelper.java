/*
 * Formats a millisecond timestamp for display, adding the year only when it differs from the
 * current one.
 */
package dalnevo.twentyfourcoms.library;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper
{
    private SimpleDateFormat DATE_FORMAT            = new SimpleDateFormat("dd-MM HH:mm", Locale.getDefault());
    private SimpleDateFormat DATE_YEAR_FORMAT       = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());

    /**
     * Both years come from the default calendar and time zone; a timestamp from this year yields
     * day-month and time, any other year also shows the four-digit year.
     */
    public String getDateString(long date)
    {
        //  Check if the message is posted in the same year as the current year
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        int postYear = cal.get(Calendar.YEAR);

        return currentYear == postYear ? DATE_FORMAT.format(date) : DATE_YEAR_FORMAT.format(date);
    }
}
