package mobi.calrono.app.helpers;

import java.util.Date;

import mobi.calrono.app.util.DateUtils2;

/**
 * Helpers of the last-location screen.
 */
public class GeneralHelper extends AppHelper {

    /**
     * Null when the text does not match the format.
     */
    public static Date parseDateString(String dateString, String format) {
        return DateUtils2.parseDate(dateString, format);
    }
}
