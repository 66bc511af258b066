/*
 * Turns timestamps into short display labels for the feed. formatRelative picks a template from
 * RELATIVE_LABELS by age: the previous calendar day comes first, then minutes, hours, and finally
 * a day-month form with an optional year and time. formatOrEmpty wraps formatRelative for nullable
 * dates. formatDay does a separate Today/Tomorrow/Yesterday check on a formatted string, and
 * daysBetween gives an unsigned whole-day gap. MONTHS and the label map are static tables filled
 * once when the class loads and then only read.
 */
package mobi.calrono.app.dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DateFormatter {

    /**
     * Indexed directly by Calendar.MONTH, whose values run 0 to 11, so the array must keep twelve
     * entries in calendar order.
     */
    static String[] MONTHS = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * Format templates keyed by case number and read by formatRelative; String.format fills the %s
     * slots in the order the template lists them.
     */
    static Map<Integer, String> RELATIVE_LABELS;

    static {
        RELATIVE_LABELS = new HashMap<>();
        RELATIVE_LABELS.put(0, "Just now");
        RELATIVE_LABELS.put(1, "a min ago");
        // Keys 1 to 4 are each put twice, and a HashMap keeps only the later value, so key 1
        // yields "1m ago" and key 2 yields "%sm ago".
        RELATIVE_LABELS.put(1, "1m ago");
        RELATIVE_LABELS.put(2, "%s mins ago");
        RELATIVE_LABELS.put(2, "%sm ago");
        RELATIVE_LABELS.put(3, "an hour ago");
        RELATIVE_LABELS.put(3, "1h ago");
        RELATIVE_LABELS.put(4, "%s hrs ago");
        RELATIVE_LABELS.put(4, "%sh ago");
        RELATIVE_LABELS.put(5, "Yesterday, %s:%s%s");
        RELATIVE_LABELS.put(6, "%s %s, %s:%s%s");
        RELATIVE_LABELS.put(7, "%s %s, %s at %s:%s%s");

        RELATIVE_LABELS.put(8, "Yesterday");
        RELATIVE_LABELS.put(9, "%s %s");
        RELATIVE_LABELS.put(10, "%s %s, %s");
    }

    /**
     * Subtracts the epoch millis and truncates to whole days toward zero before taking the
     * absolute value, so argument order does not matter: 36 hours apart in either direction gives
     * 1, and 23 hours gives 0.
     */
    public static int daysBetween(Date first, Date second) {
        long diff = first.getTime() - second.getTime();
        return (int) Math.abs((float) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
    }

    /**
     * Left-pads single digits for clock display: 7 becomes "07", while 12 stays "12".
     */
    private static String twoDigits(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    /**
     * The calendar-day check runs first, so anything dated the previous local day reads
     * "Yesterday" even if only minutes old; otherwise the label depends on elapsed minutes.
     * shouldShowShort drops the time of day for items a day or more old.
     */
    public static String formatRelative(Date date, boolean shouldShowShort) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        Date now = new Date();
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(now);

        try {

            // Formatting with the full pattern and then parsing with the date-only pattern keeps
            // just the leading day, month and year, which gives local midnight; parse ignores the
            // trailing time text.
            Date todayMidnight = simpleDateFormat.parse(formatter.format(now.getTime()));
            Date dateMidnight = simpleDateFormat.parse(formatter.format(date.getTime()));
            long difference = todayMidnight.getTime() - dateMidnight.getTime();
            long daysAgo = difference / 86400000;
            // Only a gap of exactly one midnight returns early, so today and older days fall
            // through to the elapsed-time checks. Example: now 00:10 and date 23:55 the day before
            // gives "Yesterday", not "15m ago". A parse failure is printed and also falls through.
            if (daysAgo == 1) {
                return RELATIVE_LABELS.get(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Elapsed minutes, truncated; a future date gives a negative value and so lands in "Just
        // now". Example: 37 minutes gives "37m ago", and anything from 50 to 119 gives "1h ago".
        long minutesAgo = (now.getTime() - date.getTime()) / 60000;
        if (minutesAgo < 1)
            return RELATIVE_LABELS.get(0);
        else if (minutesAgo < 2)
            return RELATIVE_LABELS.get(1);
        else if (minutesAgo < 50)
            return String.format(RELATIVE_LABELS.get(2), minutesAgo);
        else if (minutesAgo < 120)
            return RELATIVE_LABELS.get(3);
        else {
            // Hours, truncated: 125 minutes gives 2, so "2h ago", and this applies up to 23 hours.
            long hoursAgo = minutesAgo / 60;
            if (hoursAgo < 24) {
                return String.format(RELATIVE_LABELS.get(4), hoursAgo);
            } else {
                // MONTHS is indexed by Calendar.MONTH, which is 0-based. Calendar.HOUR is the
                // 12-hour field (0 to 11, 0 shown as 12), and AM_PM supplies the am or pm suffix.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Compares calendar years only, so a date a few days old from before New Year
                // counts as a different year and shows its year.
                int yearDif = (nowCalendar.get(Calendar.YEAR) - cal.get(Calendar.YEAR));

                if (yearDif == 0) {
                    // For the same year, the short form gives day and month only; without
                    // shouldShowShort both branches are skipped and control reaches template 6
                    // below with the time.
                    if (shouldShowShort) {
                        return String.format(RELATIVE_LABELS.get(9),
                                cal.get(Calendar.DAY_OF_MONTH),
                                MONTHS[cal.get(Calendar.MONTH)]);
                    }
                } else {
                    if (shouldShowShort) {
                        return String.format(RELATIVE_LABELS.get(10),
                                cal.get(Calendar.DAY_OF_MONTH),
                                MONTHS[cal.get(Calendar.MONTH)],
                                cal.get(Calendar.YEAR));
                    } else {
                        // Different year, long form: day, month, year, then "at" and the 12-hour
                        // time with an am or pm suffix.
                        return String.format(RELATIVE_LABELS.get(7),
                                cal.get(Calendar.DAY_OF_MONTH),
                                MONTHS[cal.get(Calendar.MONTH)],
                                cal.get(Calendar.YEAR),
                                twoDigits(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)),
                                twoDigits(cal.get(Calendar.MINUTE)),
                                cal.get(Calendar.AM_PM) == 0 ? "am" : "pm");
                    }
                }
                // Reached only for a same-year date when shouldShowShort is false: day and month,
                // then hh:mm and the suffix, e.g. minute 5 prints as "05".
                return String.format(RELATIVE_LABELS.get(6),
                        cal.get(Calendar.DAY_OF_MONTH),
                        MONTHS[cal.get(Calendar.MONTH)],
                        twoDigits(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)),
                        twoDigits(cal.get(Calendar.MINUTE)),
                        cal.get(Calendar.AM_PM) == 0 ? "am" : "pm");
            }
        }
    }

    /**
     * Parses a "dd-MM-yyyy HH:mm:ss" string and throws ParseException if the string does not
     * match. It names the day Today, Tomorrow or Yesterday only within the current month and year;
     * otherwise it returns the two-digit day and the US month abbreviation joined by a hyphen.
     */
    public static String formatDay(String date) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM", Locale.US);
        Date now = new Date();
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(now);

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(formatter.parse(date));
        int yearDif = (nowCalendar.get(Calendar.YEAR) - dateCalendar.get(Calendar.YEAR));
        int monthDif = (nowCalendar.get(Calendar.MONTH) - dateCalendar.get(Calendar.MONTH));
        if (yearDif == 0 && monthDif == 0) {
            // Day-of-month arithmetic applies only inside one month, so the last day of the
            // previous month is not "Yesterday" here and falls through to the plain day-month
            // form.
            if (dateCalendar.get(Calendar.DAY_OF_MONTH) == nowCalendar.get(Calendar.DAY_OF_MONTH))
                return "Today";
            else if (dateCalendar.get(Calendar.DAY_OF_MONTH) - nowCalendar.get(Calendar.DAY_OF_MONTH) == 1)
                return "Tomorrow";
            else if (dateCalendar.get(Calendar.DAY_OF_MONTH) - nowCalendar.get(Calendar.DAY_OF_MONTH) == -1)
                return "Yesterday";
        }
        return simpleDateFormat.format(formatter.parse(date));
    }

    /**
     * Null gives an empty string; any other date always gets the short form of formatRelative.
     */
    public static String formatOrEmpty(Date date) {
        if (date == null) {
            return "";
        }
        return formatRelative(date, true);
    }
}
