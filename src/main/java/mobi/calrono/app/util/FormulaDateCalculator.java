/*
 * Works out the time between two dates named in a formula field's "formula" steps and returns it
 * as localized text. Each operand step (a field value, a sender node value, or the current time)
 * becomes a Joda DateTime. Once two operands have been read, the gap between them is formatted
 * with at most two units. The result is null when a date-type operand is empty or when fewer than
 * two operands are found.
 */
package mobi.calrono.app.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.WorkflowFieldResolver;
import mobi.calrono.appsv2.fieldholders.BaseFieldViewHolder;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONObject;

public class FormulaDateCalculator {

    /**
     * The field's type picks the pattern. Seconds are dropped for dateTime, and time values carry
     * no day, so two times compare within one day. An unknown type or a parse error gives null.
     */
    private static DateTime parseFieldDate(JSONObject fieldObj, String dateStr) {
        try {
            switch (BaseFieldViewHolder.getType(fieldObj)) {
                case "dateTime":
                    return new DateTime(
                            new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
                                    .parse(dateStr)).withSecondOfMinute(0);
                case "date":
                    return new DateTime(
                            new SimpleDateFormat("dd-MM-yyyy", Locale.US)
                                    .parse(dateStr));
                case "time":
                    return new DateTime(
                            new SimpleDateFormat("HH:mm", Locale.US)
                                    .parse(dateStr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * specificity is the number of units to print, from years down to minutes. Only non-zero units
     * use it up. For example, a period of 1 year, 0 months, 2 weeks and 3 days with specificity 2
     * prints the years and weeks text only. Each part ends with a space, seconds are ignored, and
     * an all-zero period gives an empty string.
     */
    private static String formatPeriod(DateTime start, DateTime end, int specificity) {
        StringBuilder sb = new StringBuilder();
        Context ctx = CalronoApplication.getInstance().getApplicationContext();

        Period p = new Period(start, end);
        // abs makes the output the same whichever operand is earlier.
        int y = Math.abs(p.getYears());
        if (y != 0 && specificity != 0) {
            sb.append(ctx.getResources().getQuantityString(R.plurals.years_event, y, y));
            sb.append(" ");
            specificity--;
        }

        int mn = Math.abs(p.getMonths());
        if (mn != 0 && specificity != 0) {
            sb.append(ctx.getResources().getQuantityString(R.plurals.months_event, mn, mn));
            sb.append(" ");
            specificity--;
        }

        int w = Math.abs(p.getWeeks());
        if (w != 0 && specificity != 0) {
            sb.append(ctx.getResources().getQuantityString(R.plurals.weeks_event, w, w));
            sb.append(" ");
            specificity--;
        }

        int d = Math.abs(p.getDays());
        if (d != 0 && specificity != 0) {
            sb.append(ctx.getResources().getQuantityString(R.plurals.days_event, d, d));
            sb.append(" ");
            specificity--;
        }

        int h = Math.abs(p.getHours());
        if (h != 0 && specificity != 0) {
            sb.append(ctx.getResources().getQuantityString(R.plurals.hrs_event, h, h));
            sb.append(" ");
            specificity--;
        }

        int m = Math.abs(p.getMinutes());
        if (m != 0 && specificity != 0) {
            sb.append(ctx.getResources().getQuantityString(R.plurals.mins_event, m, m));
            // Minutes are the last unit, so specificity needs no decrement here.
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Only date, dateTime and time fields count as empty, when their value is null or blank; any
     * other field or a step without one gives false.
     */
    private static boolean isEmptyDateField(JSONObject step, Object value) {
        JSONObject field = step.optJSONObject("field");
        if (field != null) {
            String fieldType = BaseFieldViewHolder.getType(field);
            return ("date".equals(fieldType)
                    || "dateTime".equals(fieldType)
                    || "time".equals(fieldType))
                    && (value == null || value.toString().trim().equals(""));
        }
        return false;
    }

    /**
     * Synchronized on the class, so only one formula is worked out at a time.
     */
    public static synchronized String calculateFormulaDate(JSONObject jsonObject, JSONObject v, List<Object> fields) {
        JSONArray calcArr = v.optJSONArray("formula");
        DateTime fd = null, sd = null;
        WorkflowFieldResolver workflowFieldResolver = new WorkflowFieldResolver("field_copy", fields);

        for (int i = 0; i < calcArr.length(); i++) {
            String stepType = calcArr.optJSONObject(i).optString("type");
            JSONObject step = calcArr.optJSONObject(i);

            switch (stepType) {
                case "field":
                    // The resolved value is turned to text before checking and parsing.
                    String fieldVal = workflowFieldResolver.getFieldValue(step.optJSONObject("field"), jsonObject).toString();
                    if (isEmptyDateField(step, fieldVal))
                        return null;
                    sd = parseFieldDate(step.optJSONObject("field"), fieldVal);
                    break;
                case "operator minus":
                    calcArr.optJSONObject(i).optString("value");
                    // operators do not count as an operand
                    continue;
                case "senderNode":
                    Object val = CalronoHelper.getNodeValue(step.optJSONObject("field"), CacheStore.getCurrentAccountId(CalronoApplication.getInstance().getApplicationContext()));
                    if (isEmptyDateField(step, val))
                        return null;
                    sd = parseFieldDate(step.optJSONObject("field"), val.toString());
                    break;
                case "now":
                    sd = new DateTime(Calendar.getInstance().getTime());
                    break;
            }

            // The first operand step sets fd, and the next step with a parsed date ends the loop.
            // A first operand that failed to parse leaves fd null, so the next operand takes its
            // place. Later steps are never read, and the text comes from formatPeriod(second,
            // first, 2).
            if (fd == null)
                fd = sd;
            else if (sd != null)
                return formatPeriod(sd, fd, 2);
        }
        return null;
    }
}
