package mobi.calrono.app.feeds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server times are "dd-MM-yyyy HH:mm:ss" in UTC. convert turns one into the same pattern in the
 * device's time zone, format writes a local time in the server's form.
 */
public class DateStringConverter {
    static final String PATTERN = "dd-MM-yyyy HH:mm:ss";

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns the text unchanged when it does not match the pattern, so the caller's parse
     * decides what to do with it.
     */
    public static String convert(String serverDate) {
        try {
            Date date = serverFormat().parse(serverDate);
            return new SimpleDateFormat(PATTERN, Locale.US).format(date);
        } catch (ParseException | NullPointerException e) {
            return serverDate;
        }
    }

    public static String normalize(String serverDate) {
        return convert(serverDate);
    }

    public static String format(Date date) {
        return serverFormat().format(date);
    }

    public static String formatDate(Date date) {
        return format(date);
    }
}
