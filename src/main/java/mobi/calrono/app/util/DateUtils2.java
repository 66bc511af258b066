package mobi.calrono.app.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting and parsing with the app's fixed patterns (Locale.US). Local dates use
 * "dd-MM-yyyy HH:mm:ss"; the server stamps its own dates in UTC (ISO 8601).
 */
public class DateUtils2 {

    public static final String DEFAULT_FORMAT = "dd-MM-yyyy HH:mm:ss";

    public static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String formatDefault(Date date) {
        return formatDate(date, DEFAULT_FORMAT);
    }

    public static String formatUtc(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Null when the text is null or does not match the format.
     */
    public static Date parseDate(String dateString, String format) {
        if (dateString == null) return null;
        try {
            return new SimpleDateFormat(format, Locale.US).parse(dateString.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Null when the text is null or does not match the source format.
     */
    public static String convertDateFormat(String dateString, String fromFormat, String toFormat) {
        Date date = parseDate(dateString, fromFormat);
        return date == null ? null : formatDate(date, toFormat);
    }

    /**
     * Reads a server date (ISO 8601, UTC unless it names its zone) and formats it in the local
     * time zone. Null when the text is not such a date.
     */
    public static String parseAndFormat(String serverDate, String toFormat) {
        if (serverDate == null || serverDate.trim().isEmpty()) return null;
        try {
            DateTime dateTime = new DateTime(serverDate.trim(), DateTimeZone.UTC);
            return formatDate(dateTime.toDate(), toFormat);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
