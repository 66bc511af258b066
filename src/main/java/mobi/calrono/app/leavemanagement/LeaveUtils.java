/*
 * Small date, number and duration-text helpers for applying for leave.
 */
package mobi.calrono.app.leavemanagement;

import com.roomorama.caldroid.CaldroidFragment;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONObject;

public class LeaveUtils {

    /**
     * True when d2 is the same instant as d1 or later.
     */
    public static boolean isOnOrAfter(Date d1, Date d2) {
        return !d2.before(d1);
    }

    public static String formatDecimal(double d){

        // Keeps at most one decimal: 2.0 gives "2", 1.5 gives "1.5" and 1.26 gives "1.3".
        DecimalFormat df = new DecimalFormat("0.#");

        return df.format(d);
    }

    /**
     * Needs both "from-date" and "to-date"; otherwise it returns an empty string and leaves the
     * activity alone. It also stores the formatted count on the activity, and counts up to 1, such
     * as 0.5, take "day".
     */
    public static String getDurationText(final JSONObject dataObj, final ApplyLeaveActivity context) {
        String durationText;
        double numDays;

        if (dataObj.has("from-date") && dataObj.has("to-date")) {
            WorkingdaysHandler workingdaysHandler = new WorkingdaysHandler(new CaldroidFragment(), context.getApplicationContext());

            numDays = workingdaysHandler.getLeaveDays(dataObj.toString());

            context.setLeaveDays(formatDecimal(numDays));

            if (numDays <= 1)
                durationText = formatDecimal(numDays) + " day";

            else
                durationText = formatDecimal(numDays) + " days";
        } else {
            durationText = "";
        }

        return durationText;
    }
}
