/*
 * Static helpers parse dd-MM-yyyy day strings with one shared US-locale formatter, reprint them in
 * other patterns, count inclusive day spans, and check whether a Joda DateTime falls on today.
 * describeLeave, an instance method, reads two JSON session objects, uses daysBetween to tell a
 * same-day leave from a range, and builds a label from string resources. Parse and JSON failures
 * are caught, so callers get an empty string or zero instead of an exception.
 */
package mobi.calrono.app.leavemanagement;

import android.text.format.DateUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class LeaveDateUtils {

    /**
     * Input pattern for every static method below. SimpleDateFormat is lenient by default, so an
     * out-of-range day such as 32-01-2024 rolls over into February instead of failing.
     */
    static SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    /**
     * Parses input as dd-MM-yyyy and reprints it with pattern out, so "05-03-2024" with "dd MMM"
     * gives "05 Mar". Any parse or pattern error returns the empty string.
     */
    public static String formatDate(String input, String out) {
        String val = "";

        try {
            SimpleDateFormat format = new SimpleDateFormat(out, Locale.US);
            val = format.format(dateFormat.parse(input));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;

    }

    /**
     * Counts both ends: 01-03-2024 to 03-03-2024 is two days of milliseconds plus one, giving 3,
     * and equal dates give 1. Math.round absorbs a 23- or 25-hour day at a clock change. A parse
     * failure returns 0.
     */
    public static int daysBetween(String start, String end) {
        int days = 0;
        try {
            Date a, b;
            a = dateFormat.parse(start);
            b = dateFormat.parse(end);
            long d = Math.round((b.getTime() - a.getTime()) / (24.0 * 60 * 60 * 1000));
            return (int) d + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return days;
    }

    /**
     * Round-trips through the shared formatter, so "5-3-2024" comes back as "05-03-2024"; text
     * that does not parse gives the empty string.
     */
    public static String normalizeDate(String date) {
        String val = "";

        try {
            val = dateFormat.format(dateFormat.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;
    }


    /**
     * Compares the platform's day-resolution relative text with a stored label, so the match holds
     * only while that label equals the text the platform produces for today.
     */
    public static boolean isToday(DateTime startTime) {
        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(startTime.getMillis(), new DateTime().getMillis(), DateUtils.DAY_IN_MILLIS);
        return relativeDate.equals(AppConstants.todayLabel);
    }



    /**
     * Each argument is JSON text holding a dd-MM-yyyy "date" and a "half" marker of "1" or "2".
     */
    public String describeLeave(String start, String end) {
        String str="";
        try{
            JSONObject startSession=new JSONObject(start);
            JSONObject endSession=new JSONObject(end);
            // Subtracting one turns the inclusive count into a gap: equal dates give 0 and
            // consecutive dates give 1.
            int days=LeaveDateUtils.daysBetween(startSession.getString("date"), endSession.getString("date")) - 1;
            if(days==0) {
                // On a same-day leave, matching halves pick a half-day template. Any other
                // pairing, such as "1" to "2", prints only the date.
                if (startSession.getString("half").equals("1") && endSession.getString("half").equals("1"))
                    str = String.format(CalronoApplication.getInstance().getString(R.string._day_1st_half), LeaveDateUtils.formatDate(startSession.getString("date"), "dd MMM"));
                else if (startSession.getString("half").equals("2") && endSession.getString("half").equals("2"))
                    str = String.format(CalronoApplication.getInstance().getString(R.string._day_2nd_half), LeaveDateUtils.formatDate(startSession.getString("date"), "dd MMM"));
                else
                    str = LeaveDateUtils.formatDate(startSession.getString("date"), "dd MMM");
            }else{
                // On a range, the start template depends on whether the start half is "2", and the
                // end text is appended to it.
                if(startSession.getString("half").equalsIgnoreCase("2")) {
                    str = String.format(CalronoApplication.getInstance().getString(R.string._day_2nd_half_to_), LeaveDateUtils.formatDate(startSession.getString("date"), "dd MMM"));
                }else
                    str = String.format(CalronoApplication.getInstance().getString(R.string._to_), LeaveDateUtils.formatDate(startSession.getString("date"), "dd MMM"));
                // optString yields an empty string when the end has no half, so this branch falls
                // to the plain date instead of throwing.
                if(endSession.optString("half").equalsIgnoreCase("1"))
                    str += String.format(CalronoApplication.getInstance().getString(R.string._day_1st_half), LeaveDateUtils.formatDate(endSession.getString("date"), "dd MMM"));
                else
                    str += LeaveDateUtils.formatDate(endSession.getString("date"), "dd MMM");
            }
        }catch(Exception e){
            // What was built before the error is returned: empty, or only the start part.
            Log.e("leaveapp",e.toString()+"");
        }
        return str;
    }


}
