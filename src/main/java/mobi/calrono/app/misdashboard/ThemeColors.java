/*
 * Static helpers for the dashboard screens that format numbers and dates for display, read legend
 * and axis arrays out of chart JSON, fill a legend layout, copy a dashboard list into the local
 * database, and attach date and time pickers to EditText fields. The pickers write plain strings
 * such as "dd-MM-yyyy" and "hh:mm AM" into the field. setupDateRangePicker later parses those same
 * strings back through parseDate, so the written format and the parsing pattern must stay in step.
 * The only shared state is the suffix map, filled once in the static block, and the public colour
 * array.
 */
package mobi.calrono.app.misdashboard;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;

import mobi.calrono.app.R;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeColors {

    /**
     * Thresholds for formatCount, keyed by the smallest value that takes the suffix; being a
     * NavigableMap lets floorEntry pick the largest threshold not above a value.
     */
    private static final NavigableMap<Long, String> SUFFIXES = new TreeMap<>();
    /**
     * Twenty "#rrggbb" strings in the form Color.parseColor accepts; the array is public and
     * mutable, so any caller can change entries for everyone.
     */
    public static String[] PALETTE = {
            "#4dd0e1",
            "#4fc3f7",
            "#4db6ac",
            "#81c784",
            "#aed581",
            "#d4e157",
            "#ffb74d",
            "#ff8a65",
            "#a1887f",
            "#bdbdbd",
            "#90a4ae",
            "#e57373",
            "#f06292",
            "#ba68c8",
            "#7986cb",
            "#29b6f6",
            "#00bcd4",
            "#00cccb",
            "#ff9a66",
            "#ffd866"
    };

    static {
        // Only these two entries exist, so values of a billion or more still use "M" (for example
        // 2,000,000,000 becomes "2000M").
        SUFFIXES.put(1000L, "k");
        SUFFIXES.put(1_000_000L, "M");
    }

    /**
     * Parses originalDate with the first pattern and prints it with the second; on a
     * ParseException it logs the trace and returns null, so callers must handle a null result.
     */
    public static String reformatDate(SimpleDateFormat originalFormat, SimpleDateFormat newFormat, String originalDate) {
        String newDate;
        try {
            Date d = originalFormat.parse(originalDate);
            newDate = newFormat.format(d);
        } catch (ParseException e) {
            newDate = null;
            e.printStackTrace();
        }
        return newDate;
    }


    /**
     * Compares only year and day-of-year, so the time of day is ignored; both calendars are read
     * in their own time zones.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * When the input is at least maxLength long, the result is exactly maxLength characters
     * including the "..."; for example ("abcdefghij", 8) gives "abcde...". Callers need maxLength
     * of at least 3, since the substring end would otherwise be negative.
     */
    public static String ellipsize(String input, int maxLength) {
        String ellip = "...";
        // A null input, or one shorter than maxLength, is returned unchanged.
        if (input != null && input.length() >= maxLength) {
            return input.substring(0, maxLength - ellip.length()) + ellip;
        }
        return input;
    }

    /**
     * Reads "color" from each object in the "legend" array, keeping its order so index i matches
     * index i of getLegendNames; a missing array gives an empty list and a missing key gives "".
     */
    public static ArrayList<String> getLegendColors(JSONObject jsonObject) {
        ArrayList<String> legends = new ArrayList<>();
        JSONArray jsonArray = jsonObject.optJSONArray("legend");

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                legends.add(jsonArray.optJSONObject(i).optString("color"));
            }
        }

        return legends;
    }

    /**
     * Same walk as getLegendColors but reads "name", so the two lists line up by position for
     * renderLegend.
     */
    public static ArrayList<String> getLegendNames(JSONObject jsonObject) {
        ArrayList<String> legends = new ArrayList<>();
        JSONArray jsonArray = jsonObject.optJSONArray("legend");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                legends.add(jsonArray.optJSONObject(i).optString("name"));
            }
        }
        return legends;
    }

    /**
     * Copies the "x_axis" array as strings in order; a missing array yields an empty list.
     */
    public static ArrayList<String> getXAxisLabels(JSONObject jsonObject) {
        ArrayList<String> xAxisLabels = new ArrayList<>();
        JSONArray jsonArray = jsonObject.optJSONArray("x_axis");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                xAxisLabels.add(jsonArray.optString(i));
            }
        }

        return xAxisLabels;
    }

    /**
     * Shortens a count to one decimal at most with a k or M suffix. 1234 gives "1.2k", 15000 gives
     * "15k", 1500000 gives "1.5M" and 999 gives "999".
     */
    public static String formatCount(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        try {
            // Negating Long.MIN_VALUE overflows back to itself, so it is shifted by one before the
            // sign is split off; the result is "-9223372036854M".
            if (value == Long.MIN_VALUE) {
                return formatCount(Long.MIN_VALUE + 1);
            }
            if (value < 0) {
                return "-" + formatCount(-value);
            }
            if (value < 1000) {
                return Long.toString(value); //deal with easy case
            }

            // floorEntry is never null here, because values below 1000 already returned and 1000
            // is the lowest key.
            Map.Entry<Long, String> e = SUFFIXES.floorEntry(value);
            Long divideBy = e.getKey();
            String suffix = e.getValue();

            // Dividing by a tenth of the threshold keeps one extra digit: 1234 / 100 = 12, which
            // means 1.2 thousand.
            long truncated = value / (divideBy / 10); //the number part of the output times 10
            // A decimal is shown only while the whole part is a single digit (truncated below 100)
            // and the tenth is non-zero; 12 gives 1.2, 10 gives "1k" rather than "1.0k", and 150
            // gives "15".
            boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
            return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
        } catch (Exception exception) {
            // Any failure is logged locally and to Firebase Crashlytics, and an empty string is
            // shown instead of throwing into the popup code.
            exception.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("crash during formatting piechart info popup(formatting value) " + Log.getStackTraceString(exception));
            return "";
        }
    }

    /**
     * Returns null when the text does not match the formatter, and callers such as the range
     * picker dereference the result directly.
     */
    public static Date parseDate(SimpleDateFormat formatter, String strDate) {
        Date date = null;
        try {
            date = formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Within the current year, today, tomorrow and yesterday get localised words and other days
     * get "dd MMM". Days in other years get "dd MMM yyyy". Because the year check runs first, a
     * tomorrow or yesterday that falls in another year is printed as a full date instead of a
     * word.
     */
    public static String formatDayLabel(Date day, Context context) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = "";

        Calendar calendar = Calendar.getInstance();
        Calendar calendarDay = Calendar.getInstance();
        calendarDay.setTime(day);

        if (calendarDay.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            // Check if matches today's date
            if (isSameDay(calendar, calendarDay)) {
                text = context.getString(R.string.today);
            } else {
                // Check if matches tomorrow date
                Calendar tomorrowCal = Calendar.getInstance();
                // Adding one to DAY_OF_YEAR rolls over month ends, so the comparison is by
                // calendar day rather than by a fixed offset.
                tomorrowCal.add(Calendar.DAY_OF_YEAR, 1);
                if (isSameDay(tomorrowCal, calendarDay)) {
                    text = context.getString(R.string.tomorrow);
                } else {
                    //check yesterday date
                    Calendar yesterdayCal = Calendar.getInstance();
                    yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);

                    if (isSameDay(yesterdayCal, calendarDay)) {
                        text = context.getString(R.string.yesterday);
                    } else {
                        // Reached only when the day shares the current year, so the "dd MMM"
                        // branch is the one used here.
                        Calendar dayCalendar = Calendar.getInstance();
                        int currentYear = dayCalendar.get(Calendar.YEAR);
                        int yearDay;
                        dayCalendar.setTime(day);
                        yearDay = dayCalendar.get(Calendar.YEAR);

                        SimpleDateFormat simpleDateFormat;
                        if (yearDay == currentYear) {
                            simpleDateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        } else {
                            simpleDateFormat = new SimpleDateFormat("MMM yy", Locale.getDefault());
                        }
                        text = simpleDateFormat.format(day);
                    }
                }
            }
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            text = simpleDateFormat.format(day);
        }
        return text;
    }

    /**
     * Wraps the list in org.json's JSONArray; the list is raw, so any element types are accepted.
     */
    public static JSONArray toJsonArray(ArrayList arrayList) {
        return new JSONArray(arrayList);
    }

    /**
     * Clears the layout and rebuilds it as one or two vertical columns of up to four rows each.
     * Each row takes its text from legendList and, if colours are given, its swatch from
     * legendColors at the same running index. Both lists must therefore be at least as long as the
     * rows drawn.
     */
    public static void renderLegend(WidgetsFragment widgetsFragment, LinearLayout legendLayout, ArrayList<String> legendList, ArrayList<String> legendColors) {
        LayoutInflater inflater = LayoutInflater.from(widgetsFragment.getContext());

        legendLayout.removeAllViews();

        // Up to four entries fit in one column and more use two; for example 4 / 4.0 = 1 gives one
        // column and 5 / 4.0 = 1.25 gives two.
        int columns = legendList.size() / 4.0f <= 1 ? 1 : 2;

        int previousPerColumn = 0;
        int total = 0;

        for (int i = 0; i < columns; i++) {
            LinearLayout columnView = new LinearLayout(widgetsFragment.getContext());
            LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            columnView.setLayoutParams(linearLayoutParam);
            columnView.setOrientation(LinearLayout.VERTICAL);
            // Rows in this column: with six entries, column 0 gets min(4, 6) = 4 and column 1 gets
            // min(4, 6 - 4) = 2.
            int perColumn = Math.min(4, legendList.size() - (i * 4));
            // Rebases the loop so it runs perColumn times: for six entries, column 1 starts at 4 -
            // 1 * 4 = 0 and loops to 2, while total carries on from 4 to pick entries 4 and 5.
            int startPos = total - (previousPerColumn == 0 ? ((i) * perColumn) : (i) * previousPerColumn);
            for (int p = startPos; p < perColumn; p++) {
                View legendView = inflater.inflate(R.layout.dashboard_graph_legends_layout, legendLayout, false);
                View legendColor = legendView.findViewById(R.id.legendColor);

                if (legendColors != null) {
                    // total, not p, is the index into both lists, which keeps each colour paired
                    // with its name across columns.
                    legendColor.setBackgroundColor(Color.parseColor(legendColors.get(total)));
                }
                TextView legendLabel = legendView.findViewById(R.id.legendLabel);
                legendLabel.setTextColor(widgetsFragment.apiClient.textColor);
                legendLabel.setText(legendList.get(total).toUpperCase().trim());

                columnView.addView(legendView);
                total++;
            }
            previousPerColumn = perColumn;
            legendLayout.addView(columnView);
        }
    }

    /**
     * Copies each element in order, including org.json's NULL marker objects, into a raw
     * ArrayList.
     */
    public static ArrayList toList(JSONArray jsonArray) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.opt(i));
        }
        return list;
    }

    /**
     * Returns the asset's whole text with line breaks dropped, or "" if the file cannot be opened
     * or read.
     */
    public static String readAssetText(Context context, String fileName) {
        BufferedReader reader;
        String Json = "";
        try {
            // Uses the platform default charset, since no charset is passed to InputStreamReader.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));

            // Concatenate all lines without line breaks
            StringBuilder stringBuilder = new StringBuilder();
            String mLine = reader.readLine();
            while (mLine != null) {
                stringBuilder.append(mLine);
                mLine = reader.readLine();
            }
            Json = stringBuilder.toString();

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Json;
    }

    /**
     * Trims zeros after a decimal point and then a bare trailing point, so "12.500" gives "12.5"
     * and "12.000" gives "12". Strings without a "." such as "100" are left alone, which keeps
     * integer zeros intact.
     */
    public static String stripTrailingZeros(String str) {

        if (str.indexOf(".") >= 0) {
            str = str.replaceAll("0*$", "").replaceAll("\\.$", "");
        }
        return str;
    }

    /**
     * Replaces one account's stored dashboards with the given JSON list through the DAO. Stale
     * rows are deleted first, then each entry is inserted and its setting row added. Each JSON
     * lookup sits in its own try, so one malformed entry is logged and skipped without stopping
     * the rest.
     */
    public static void syncDashboardEntries(Context context, JSONArray dashboardEntries, String acctId) {
        CalronoDBTools tools = CalronoDBTools.getInstance(context);
        // An empty list only calls deleteById for the account and writes nothing.
        if (dashboardEntries.length() == 0) {
            tools.getMisDashboardDao().deleteById(acctId);
            return;
        }
        // All ids are collected and handed to deleteByIds before any entry is written. An entry without
        // "_id" leaves a null slot in the array.
        String[] ids = new String[dashboardEntries.length()];
        for (int i = 0; i < ids.length; i++) {
            try {
                ids[i] = dashboardEntries.getJSONObject(i).getString("_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        tools.getMisDashboardDao().deleteByIds(ids, acctId);
        for (int i = 0; i < dashboardEntries.length(); i++) {
            try {
                // "_id", "version" and "name" must all be present; if any is missing, getString
                // throws and only this entry is skipped.
                String entryId = dashboardEntries.getJSONObject(i).getString("_id");
                String version = dashboardEntries.getJSONObject(i).getString("version");
                String name = dashboardEntries.getJSONObject(i).getString("name");
                // Each dashboard row starts with "[]" as its last field, whatever was stored
                // before.
                tools.getMisDashboardDao().insertAll(new DashboardTable(acctId, entryId, version, name, "[]"));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // Setting rows are written in a second pass, after every dashboard row for the list has
        // been inserted.
        for (int i = 0; i < dashboardEntries.length(); i++) {
            try {
                String entryId = dashboardEntries.getJSONObject(i).getString("_id");
                String name = dashboardEntries.getJSONObject(i).getString("name");
                tools.getMisDashboardDao().insertSetting(acctId, entryId, name);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Links two fields into a from/to pair. Tapping the from field opens a date picker preset to
     * its current value and, through the callback, keeps the to-date aligned. Tapping the to field
     * requires a from-date and uses it as the picker's minimum. Both fields are expected to hold
     * "dd-MM-yyyy" text as written by showDatePicker.
     */
    public static void setupDateRangePicker(Activity activity, EditText fromDateEditText, EditText toDateEditText) {
        fromDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                Calendar calendar = null;

                // An empty field leaves calendar null, and showDatePicker then opens on today.
                if (!fromDateEditText.getText().toString().equalsIgnoreCase("")) {
                    Date date = parseDate(sdf, fromDateEditText.getText().toString().trim());
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                }
                // Keep the to-date no earlier than the chosen from-date
                if(toDateEditText.getText().toString().trim().equals("")){
                    showDatePicker(calendar, fromDateEditText, activity, false , -1, -1, null, new ValueCallback() {
                        @Override
                        public void onValue(String value) {

                            toDateEditText.setText(value);

                        }
                    });

                }else {

                    showDatePicker(calendar, fromDateEditText, activity, false , -1, -1, null, new ValueCallback() {
                        @Override
                        public void onValue(String value){
                            // Both fields are parsed again after the new from-date is written; if
                            // the to-date is now earlier, it is moved up to match.
                            Date sDate = parseDate(sdf, fromDateEditText.getText().toString().trim());
                            Date eDate = parseDate(sdf, toDateEditText.getText().toString().trim());
                            if (sDate.after(eDate)) {

                                toDateEditText.setText(value);


                            }
                        }
                    });


                }
            }
        });

        // Non-focusable fields do not raise the keyboard on tap, so the click listeners above are
        // the only way to change the text.
        fromDateEditText.setFocusable(false);
        toDateEditText.setFocusable(false);

        toDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                Calendar calendar = null;
                // The current to-date, if any, is where the picker opens; the from-date below only
                // limits how early it can go.
                if (!toDateEditText.getText().toString().equalsIgnoreCase("")) {
                    Date date = parseDate(sdf, toDateEditText.getText().toString().trim());
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                }

                // The from-date is the earliest selectable to-date
                if(!fromDateEditText.getText().toString().trim().equals("")) {

                    // getTime gives epoch milliseconds, the unit setMinDate expects.
                    Date date = parseDate(sdf, fromDateEditText.getText().toString().trim());
                    showDatePicker(calendar, toDateEditText, activity, false,
                            date.getTime(), -1, null, null);

                }else {
                    // Without a from-date there is no lower bound, so the picker is not shown and
                    // a short message is displayed instead.
                    Toast.makeText(activity, activity.getString(R.string.select_from_date_first), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * Receives the exact string just written into the EditText, after the picker has set it.
     */
    public interface ValueCallback {
        void onValue(String value);
    }


    /**
     * Prepares a field for a value type. "text", "number" and "formula" make it typeable and clear
     * any click listener left from an earlier type. "date", "dateTime" and "time" make it
     * non-focusable and open the matching picker on tap. Any other type leaves the field
     * unchanged.
     */
    public static void setupInputByType(Activity context, EditText editText, String type){
        switch (type){
            case "text":
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                // Clearing the listener matters when an EditText is reused after being set up as a
                // picker field.
                editText.setOnClickListener(null);
                break;

            case "date":
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDatePicker(null, editText, context, false , -1, -1, null, null);

                    }
                });
                editText.setFocusable(false);
                break;
            case "dateTime":
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDatePicker(null, editText, context, true , -1, -1, null, null);
                    }
                });
                editText.setFocusable(false);
                break;
            case "time":
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTimePicker(editText, context, null, null, null);
                    }
                });
                editText.setFocusable(false);
                break;
            case "number":
                // Allows decimals and a minus sign; "formula" below is configured identically.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.setOnClickListener(null);
                break;

            case "formula":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.setOnClickListener(null);
                break;

        }
    }

    /**
     * Shows a date picker for the field, starting on calendar or today. A pick is written as
     * "dd-MM-yyyy", or, when is24HourView is true, handed on to showTimePicker, which writes the
     * combined value. minDate and maxDate are epoch milliseconds, and -1 means no bound. Any
     * exception while building or showing the dialog is logged and swallowed.
     */
    public static void showDatePicker(Calendar calendar, EditText editText, Activity context, boolean is24HourView, long minDate, long maxDate, SimpleDateFormat timeFormat, ThemeColors.ValueCallback callback) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            // The caller's calendar object is only read, never changed.
            calendar = (calendar == null) ? Calendar.getInstance() : calendar;

            DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                    R.style.PickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
                int dateSetCount = 0;

                // On Lollipop and later the counter is forced to 1, so every call goes through. On
                // older releases the first call only raises it to 1 and returns, the second
                // proceeds, and the reset to 0 re-arms it for the next pick.
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // This is a work around to fix date picker invoking twice
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        dateSetCount = 1;
                    }

                    if (dateSetCount != 1) {
                        dateSetCount++;
                        return;
                    }

                    dateSetCount = 0; // Reset it so that we can select same date again
                    // DatePicker months are zero-based, so index 2 becomes 3; with day 5 the text
                    // starts "05-03-".
                    month = month + 1;
                    String m = month < 10 ? "0" + month : month + "";
                    String d = day < 10 ? "0" + day : day + "";
                    // Zero-padded day and month keep the "dd-MM-yyyy" shape that parseDate and
                    // reformatDate expect.
                    String datetime = d + "-" + m + "-" + year;

                    // The two time-picker calls pass the same values, since timeFormat is
                    // forwarded either way.
                    if(is24HourView){
                        if(timeFormat == null){
                            showTimePicker(editText, context,datetime, null, callback);
                        }else {
                            showTimePicker(editText, context,datetime, timeFormat, callback);

                        }
                    }else {
                        // The field is filled before the callback runs, so the callback can read
                        // the new text from the field.
                        editText.setText(datetime);
                        editText.clearFocus();
                        editText.setError(null);
                        if (callback != null) {
                            callback.onValue(datetime);
                        }
                    }

                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            // -1 is the sentinel for no bound, so a real limit at exactly the epoch minus one
            // millisecond cannot be expressed.
            if (minDate != -1) {
                datePickerDialog.getDatePicker().setMinDate(minDate);
            }
            if (maxDate != -1) {
                datePickerDialog.getDatePicker().setMaxDate(maxDate);
            }

            // Add CANCEL button if API level is below Lollipop
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Older releases get an explicit cancel button; the listener only dismisses, so
                // the field keeps its old text.
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    dialog.dismiss();
                                }
                            }
                        }
                );
            }

            // The dialog holds the Activity, so it must be called while that Activity is showing.
            datePickerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a 12-hour time picker at the current time. The pick is written as "hh:mm AM/PM",
     * prefixed by the date string when one is given, and optionally converted with timeFormat. The
     * field is then updated and the callback notified.
     */
    public static void showTimePicker(EditText editText, Activity context, String date,SimpleDateFormat timeFormat, ValueCallback callback) {
        try {
            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            // Start from the current time
            Calendar calendar = Calendar.getInstance();

            // The last constructor argument, false, selects the 12-hour clock face for the dialog
            // itself.
            TimePickerDialog mTimePicker = new TimePickerDialog(context, R.style.PickerDialogTheme,
                    new TimePickerDialog.OnTimeSetListener() {
                        int dateSetCount = 0; // This is a work around to fix date picker invoking twice

                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            // Same double-call guard as in showDatePicker: always proceeds on
                            // Lollipop and later, and proceeds on every second call on older
                            // releases.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                dateSetCount = 1;
                            }

                            if (dateSetCount != 1) {
                                dateSetCount++;
                                return;
                            }
                            dateSetCount = 0; // Reset it so that we can select same date again

                            String meridiemIndicator;
                            String m = minute < 10 ? "0" + minute : minute + "";
                            String h;

                            // Hours 0 to 11 are AM and keep their value, so midnight prints as
                            // "00". Hour 12 stays 12 with PM, and 13 to 23 drop by 12, so 14:05
                            // gives "02:05 PM".
                            if (hourOfDay <= 12 && hourOfDay != 12) {
                                meridiemIndicator = "AM";
                                h = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";

                            } else {
                                meridiemIndicator = "PM";
                                int hr = hourOfDay != 12 ? hourOfDay - 12 : hourOfDay;
                                h = hr < 10 ? "0" + hr : hr + "";
                            }
                            String timeChosen;
                            // With a date the text becomes like "05-03-yyyy 02:05 PM", which is
                            // the shape the parsing pattern below reads.
                            if(date == null){
                                timeChosen = h + ":" + m + " " + meridiemIndicator + "";
                            }else {
                                timeChosen = date+" " + h + ":" + m + " " + meridiemIndicator + "";

                            }

                            // The pick is parsed with a US-locale "dd-MM-yyyy hh:mm a" pattern so
                            // AM/PM is read in English. It is then reprinted in the caller's
                            // format, and reformatDate returns null if the text does not parse.
                            if (timeFormat != null) {

                                timeChosen = reformatDate(new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US),
                                        timeFormat, timeChosen);
                            }



                            // The field gets the possibly reformatted text, and the callback
                            // receives the same string.
                            editText.setText(timeChosen);
                            editText.clearFocus();
                            editText.setError(null);
                            if (callback != null) {
                                callback.onValue(timeChosen);
                            }
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

            // Add CANCEL button if API level is below Lollipop
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    dialog.dismiss();
                                }
                            }
                        }
                );
            }

            mTimePicker.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
