package dalnevo.twentyfourcoms.library;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats chat timestamps: the time alone for today, otherwise day-month and time, never the year.
 */
public class DateHelperChat
{
    private final SimpleDateFormat DATE_FORMAT       = new SimpleDateFormat("dd-MM HH:mm", Locale.getDefault());
    private final SimpleDateFormat DATE_FORMAT_TIME  = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public String getDateString(long date)
    {
        //  Get the current day
        Calendar currentDate = Calendar.getInstance();

        //  Get the calendar with the chat message date
        Calendar chatDate = Calendar.getInstance();
        chatDate.setTimeInMillis( date );

        //  If the chat was received at the same day as the current date
        //  Only show the time
        return currentDate.get(Calendar.DAY_OF_YEAR) == chatDate.get(Calendar.DAY_OF_YEAR)
                && currentDate.get(Calendar.YEAR) == chatDate.get(Calendar.YEAR) ?
                DATE_FORMAT_TIME.format(date) :
                DATE_FORMAT.format(date);
    }
}
