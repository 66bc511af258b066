/*
 * Turns a day and 1-based month of the current year into a short label: Today, Yesterday or
 * Tomorrow when the date is that close, otherwise the day then a short month name, such as "5
 * Mar".
 */
package mobi.calrono.app.myday.utils;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateLabels {

    public static String relativeLabel(int day, int month) {

        Date date = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR),
                month-1,
                day).getTime();

        // A date plus one day landing on today means it was yesterday; minus one day landing on
        // today means tomorrow.
        if (DateUtils.isToday(date.getTime())) {
            return "Today";
        } else if (DateUtils.isToday(date.getTime()+ DateUtils.DAY_IN_MILLIS)) {
            return "Yesterday";
        } else if (DateUtils.isToday(date.getTime()- DateUtils.DAY_IN_MILLIS)) {
            return "Tomorrow";
        } else {
            return String.valueOf(day).concat(" ").concat(monthName(month - 1));
        }

    }


    public static String monthName(int month) {

        final String[] months = {"Jan", "Feb", "Mar", "Apr", "May","June","July", "Aug","Sept", "Oct", "Nov", "Dec"};
        // The index is zero-based, so 0 gives "Jan"; values outside 0 to 11 throw
        // ArrayIndexOutOfBoundsException.
        return months[month];

    }
}
