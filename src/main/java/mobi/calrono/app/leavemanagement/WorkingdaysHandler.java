/*
 * Counts how many days a leave request uses, in half-day steps, from an account's cached workday
 * and holiday profiles. The constructor loads both profiles, takes the working weekday names,
 * records holiday half-day keys and works out non-working weekday numbers. getLeaveDays expands
 * the request's dates, drops non-working weekdays, and builds a yyyyMMMdd.1 or .2 key for each
 * countable half. It then subtracts keys for holidays, half-day workdays and week-of-month special
 * cases, and returns the remaining count divided by two. getLeaveDates lists holiday dates and
 * recurring non-working dates over a cached range.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.roomorama.caldroid.CaldroidFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.helpers.CacheStore;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkingdaysHandler {

    private JSONArray holidays;
    /**
     * Holiday dates as dd-MM-yyyy strings, added by addHolidays.
     */
    ArrayList<String> leaveDateStrings = new ArrayList<String>();
    /**
     * Dates of the request under calculation, reduced to working weekdays by removeNonWorkingDays.
     * This list, like the key lists below, is only appended to by getLeaveDays and never cleared,
     * so contents build up over repeated calls on one instance.
     */
    ArrayList<String> allDates = new ArrayList<String>();
    /**
     * Lowercase weekday names from the workday profile, matched case-sensitively against formatted
     * day names.
     */
    ArrayList<String> workingDays = new ArrayList<String>();
    private Context context;
    JSONArray workdays;
    /**
     * Calendar weekday numbers (1 for Sunday to 7 for Saturday) absent from workingDays.
     */
    ArrayList<Integer> nonWorkingDays = new ArrayList<Integer>();
    /**
     * Full-day holiday dates from addHolidays; getLeaveDates appends the recurring non-working
     * dates to this same list.
     */
    ArrayList<Date> leaveDates = new ArrayList<Date>();
    private CaldroidFragment caldroid;
    /**
     * Half-day keys covered by holidays.
     */
    List<String> singleDayLeaves = new ArrayList<String>();
    /**
     * Half-day keys that fall outside the shift of a workday entry marked "first" or "second".
     */
    List<String> specialHalfDays=new ArrayList<>();
    List<String> leaveKeys=new ArrayList<String>();
    /**
     * Half-day keys removed by a workday's week-of-month special cases.
     */
    List<String> specialCaseKeys=new ArrayList<String>();
    private String accountId;
    SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    /**
     * Values equal the java.util.Calendar weekday constants, so they can be passed straight to
     * Calendar.set(DAY_OF_WEEK).
     */
    public static HashMap<String,Integer> DAY_NUMBERS=new HashMap<String,Integer>(){{
        put("sunday",1);
        put("monday", 2);
        put("tuesday", 3);
        put("wednesday", 4);
        put("thursday", 5);
        put("friday", 6);
        put("saturday", 7);
    }};

    WorkingdaysHandler(CaldroidFragment caldroid, Context context) {
        // The account id selects which cached holiday and workday profiles apply; only the first
        // profile in each array is read.
        accountId = CacheStore.getString(context, "currentAccountId");
        this.caldroid = caldroid;
        this.context = context;
        JSONArray holidayProfiles = CacheStore.getJsonArray(context, "holidayProfiles_" + accountId);
        JSONObject holidayProfile = holidayProfiles == null ? null : holidayProfiles.optJSONObject(0);
        holidays = holidayProfile == null ? new JSONArray() : AppHelper.parseJsonArray(holidayProfile.optString("holidays"));

        // Any failure in this block skips the rest of it, leaving workingDays and nonWorkingDays
        // empty and no holiday keys recorded. computeNonWorkingDays must follow the workingDays
        // assignment because it reads that list.
        try {
            workdays = AppHelper.parseJsonArray(CacheStore.getJsonArray(
                    this.context,
                    "workdayProfiles_" + accountId).optJSONObject(0).optString("workdays"));
            workingDays = new ArrayList<String>(Arrays.asList(getWorkdayNames()));
            addHolidays(holidays);
            computeNonWorkingDays();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every dd-MM-yyyy date from a to b inclusive; when a is after b the loop never runs
     * and only b is returned. A parse failure returns whatever was collected so far.
     */
    public static List<String> getDatesBetween(String a, String b){
        List<String> dates=new ArrayList<>();
        try{

            Calendar c=Calendar.getInstance();
            SimpleDateFormat s=new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            c.setTime(s.parse(a));
            while(c.getTime().before(s.parse(b))){
                dates.add(s.format(c.getTime()));
                c.add(Calendar.DATE,1);
            }
            c.setTime(s.parse(b));
            dates.add(s.format(c.getTime()));
        }catch(Exception e){
            e.printStackTrace();
        }
        return dates;
    }

    /**
     * Counts whole 24-hour periods, truncated, and is negative when d2 is before d1.
     */
    public static int daysBetween(DateTime d1, DateTime d2) {
        return (int) new Duration(d1, d2).getStandardDays();
    }

    /**
     * Walks month by month from startDate, and for each requested week sets the weekday and
     * WEEK_OF_MONTH, keeping a date only if it lies strictly between the two bounds. Results are
     * yyyyMMMdd, the same shape as the session keys. WEEK_OF_MONTH numbering follows the default
     * locale's week rules.
     */
    public static ArrayList<String> getDatesForWeekday(Date startDate, Date endDate, int dayOfWeek, int... weeks)
    {
        ArrayList<String> selectedDayList = new ArrayList<String>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMMdd", Locale.US);
        while(cal.getTime().before(endDate)){
            for(int week:weeks){
                cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                cal.set(Calendar.WEEK_OF_MONTH, week);
                if(cal.getTime().after(startDate)&&cal.getTime().before(endDate)){
                    selectedDayList.add(formatter.format(cal.getTime()));
                }
            }
            // Moves to the first day of the next month before the next pass; setting the day first
            // avoids a month-end day such as the 31st overflowing past the target month.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH,cal.get(Calendar.MONTH)+1);
        }
        return selectedDayList;
    }

    /**
     * For each workday special case, finds the matching week-of-month weekdays inside the request
     * range. Session "first" excludes the .2 half, "second" excludes .1, and "off" excludes both.
     * An unknown day name gives a null from DAY_NUMBERS, and unboxing it throws, which ends
     * processing of the remaining cases.
     */
    private void addSpecialCases(JSONObject json) {
        try {
            Date startDate = dateFormat.parse(json.optString("from-date"));
            Date endDate = dateFormat.parse(json.optString("to-date"));
            SimpleDateFormat formatter = new SimpleDateFormat("MMM", Locale.US);
            JSONArray specialCases = null;
            for (int i = 0; i < workdays.length(); i++) {
                JSONObject day = workdays.getJSONObject(i);
                if (day.optJSONArray("special_cases") != null) {
                    specialCases = day.optJSONArray("special_cases");
                    for (int j = 0; j < specialCases.length(); j++) {
                        JSONObject specialCase = specialCases.optJSONObject(j);
                        List<String> list = getDatesForWeekday(startDate, endDate, DAY_NUMBERS.get(specialCase.optString("day")), specialCase.optInt("week"));
                        if (list != null)
                            for (int k = 0; k < list.size(); k++) {
                                String date = list.get(k);
                                if (specialCase.optString("session").equalsIgnoreCase("first")) {
                                    specialCaseKeys.add(date + ".2");
                                } else if (specialCase.optString("session").equalsIgnoreCase("second")) {
                                    specialCaseKeys.add(date + ".1");
                                } else if (specialCase.optString("session").equalsIgnoreCase("off")) {
                                    specialCaseKeys.add(date + ".2");
                                    specialCaseKeys.add(date + ".1");
                                }
                            }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a dd-MM-yyyy holiday date into keys: "full" adds both halves, "first" adds .1 and
     * "second" adds .2; any other type adds nothing. Example: "25-12-2024" with "full" gives
     * "2024Dec25.1" and "2024Dec25.2".
     */
    private void addSessionKeys(String leaveDate,String type){
        try{
            SimpleDateFormat monthFormat=new SimpleDateFormat("MMM", Locale.US);
            SimpleDateFormat dayFormat=new SimpleDateFormat("yyyy",Locale.US);
            String day=leaveDate.split("-")[0];
            String month=monthFormat.format(dateFormat.parse(leaveDate));
            String year= dayFormat.format(dateFormat.parse(leaveDate));
            if(type.equalsIgnoreCase("full")){
                singleDayLeaves.add(year+month+day+".1");
                singleDayLeaves.add(year+month+day+".2");
            }else if(type.equalsIgnoreCase("first")){
                singleDayLeaves.add(year+month+day+".1");
            }else if(type.equalsIgnoreCase("second")){
                singleDayLeaves.add(year+month+day+".2");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds each date from from-date through to-date, with the end date added as its raw text. When
     * from-date is after to-date, only to-date is added.
     */
    private void fillDateRange(JSONObject leave){
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(dateFormat.parse(leave.optString("from-date")));
            while (c.getTime().before(dateFormat.parse(leave.optString("to-date")))) {
                allDates.add(dateFormat.format(c.getTime()));
                c.add(Calendar.DATE, 1);
            }
            allDates.add(leave.optString("to-date"));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Matches are collected first and removed afterwards, so allDates is not changed while it is
     * being indexed. Weekday names come from the US locale and are lowercased to match
     * workingDays.
     */
    public void removeNonWorkingDays(){
        List<String> remove = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE",Locale.US);
        String day = null;
        try {
            for (int i = 0; i < allDates.size(); i++) {
                day = formatter.format(dateFormat.parse(allDates.get(i)));
                day = day.toLowerCase();
                if (!workingDays.contains(day)) {
                    remove.add(allDates.get(i));
                }
            }
            allDates.removeAll(remove);
        }catch(ParseException e){
            e.printStackTrace();
        }
    }

    public ArrayList<Date> getLeaveDates(Context context) {
        ArrayList<Integer> days = getNonWorkingDays();
        Calendar calendar = Calendar.getInstance();
        HashMap<Date, Drawable> dates = new HashMap<Date, Drawable>();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        int day;
        Date startDate, endDate;
        try {
            // Without a cached range, only the holiday dates already in leaveDates are returned.
            JSONObject ranges = CacheStore.getJsonObject(context, "leaves_date_range_" + FeedViewUtils.getCurrentAccountId(context));
            if (ranges == null) {
                return leaveDates;
            }
            startDate = formatter.parse(ranges.optString("from"));
            endDate = formatter.parse(ranges.optString("to"));
        } catch (Exception e) {
            e.printStackTrace();
            return leaveDates;
        }
        for (int i = 0; i < days.size(); i++) {
            calendar.setTime(startDate);
            day = days.get(i);
            // Setting DAY_OF_WEEK stays within startDate's week, so the first hit can fall up to
            // six days before startDate. The loop then steps a week at a time until endDate.
            calendar.set(Calendar.DAY_OF_WEEK, day);
            while (calendar.getTime().before(endDate)) {
                leaveDates.add(calendar.getTime());
                calendar.add(Calendar.DATE, 7);
            }
        }
        caldroid.setBackgroundDrawableForDates(dates);
        Log.v("day", "" + leaveDates);
        return leaveDates;
    }


    public ArrayList<Integer> getNonWorkingDays() {
        return nonWorkingDays;
    }

    // Each half day is keyed as yyyyMMMdd.1 (first half) or yyyyMMMdd.2 (second half).
    public double getLeaveDays(String leaveDetails) {
        // Expects JSON with from-date and to-date in dd-MM-yyyy, plus from-session and to-session
        // set to FIRSTHALF, SECONDHALF or FULLDAY.
        double leaveDays;
        try {
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.US);
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy",Locale.US);
            JSONObject json = new JSONObject(leaveDetails);
            // Order matters: allDates must be filled and pruned before addHalfDaySessions reads
            // it, and every exclusion list must be complete before the removals below.
            fillDateRange(json);
            removeNonWorkingDays();
            addHalfDaySessions();
            addSpecialCases(json);
            String day,month,year;
            // A count of 1 means from-date equals to-date, so the two sessions alone decide which
            // halves count.
            if (LeaveDateUtils.daysBetween(json.optString("from-date"), json.optString("to-date")) == 1) {
                day = json.optString("from-date").split("-")[0];
                month = monthFormat.format(dateFormat.parse(json.optString("from-date")));
                year=dayFormat.format(dateFormat.parse(json.optString("from-date")));
                if (json.optString("from-session").equalsIgnoreCase("FIRSTHALF") && json.optString("to-session").equalsIgnoreCase("SECONDHALF")||
                        (json.optString("from-session").equalsIgnoreCase("FULLDAY"))) {
                    leaveKeys.add(year+month + day + ".1");
                    leaveKeys.add(year+month + day + ".2");
                } else if (json.optString("from-session").equalsIgnoreCase("FIRSTHALF") && json.optString("to-session").equalsIgnoreCase("FIRSTHALF")) {
                    leaveKeys.add(year+month + day + ".1");
                } else if (json.optString("from-session").equalsIgnoreCase("SECONDHALF") && json.optString("to-session").equalsIgnoreCase("SECONDHALF")) {
                    leaveKeys.add(year+month + day + ".2");
                }
            } else {
                // Dates between the first and last remaining dates count in full.
                for (int i = 1; i < allDates.size() - 1; i++) {
                    day = allDates.get(i).split("-")[0];
                    month = monthFormat.format(dateFormat.parse(allDates.get(i)));
                    year=dayFormat.format(dateFormat.parse(allDates.get(i)));
                    leaveKeys.add(year+month + day + ".1");
                    leaveKeys.add(year+month + day + ".2");
                }

                // The from-session applies to the first date left after non-working days are
                // removed, which is from-date only when that date is a working day.
                if(json.optString("from-session").equalsIgnoreCase("FIRSTHALF") || json.optString("from-session").equalsIgnoreCase("FULLDAY")){
                    day = allDates.get(0).split("-")[0];
                    month = monthFormat.format(dateFormat.parse(allDates.get(0)));
                    year=dayFormat.format(dateFormat.parse(allDates.get(0)));
                    leaveKeys.add(year+month+day+".1");
                    leaveKeys.add(year+month+day+".2");
                }else if(json.optString("from-session").equalsIgnoreCase("SECONDHALF")){
                    day = allDates.get(0).split("-")[0];
                    month = monthFormat.format(dateFormat.parse(allDates.get(0)));
                    year=dayFormat.format(dateFormat.parse(allDates.get(0)));
                    leaveKeys.add(year+month+day+".2");
                }if(json.optString("to-session").equalsIgnoreCase("SECONDHALF") || json.optString("to-session").equalsIgnoreCase("FULLDAY")) {
                    // The to-session applies in the same way to the last remaining date.
                    day = allDates.get(allDates.size() - 1).split("-")[0];
                    month = monthFormat.format(dateFormat.parse(allDates.get(allDates.size() - 1)));
                    year=dayFormat.format(dateFormat.parse(allDates.get(allDates.size() - 1)));
                    leaveKeys.add(year + month + day + ".1");
                    leaveKeys.add(year + month + day + ".2");
                }else if(json.optString("to-session").equalsIgnoreCase("FIRSTHALF")){
                    day = allDates.get(allDates.size() - 1).split("-")[0];
                    month = monthFormat.format(dateFormat.parse(allDates.get(allDates.size() - 1)));
                    year=dayFormat.format(dateFormat.parse(allDates.get(allDates.size() - 1)));
                    leaveKeys.add(year + month + day + ".1");
                }
            }
            // Drops repeats while keeping order. Example: Saturday 09-03-2024 to Monday 11-03-2024
            // with weekends off leaves only the Monday, so the first-date and last-date steps both
            // add its two keys. Deduplication brings the count back to 2, giving 1.0 day.
            leaveKeys = new ArrayList<String>(new LinkedHashSet<String>(leaveKeys));
            leaveKeys.removeAll(singleDayLeaves);
            leaveKeys.removeAll(specialHalfDays);
            leaveKeys.removeAll(specialCaseKeys);
            // Each key is half a day. Example: Monday 04-03-2024 to Wednesday 06-03-2024, all
            // working, FULLDAY to FULLDAY, gives 6 keys and 3.0 days; starting SECONDHALF instead
            // gives 5 keys and 2.5 days.
            leaveDays = leaveKeys.size();
            leaveDays = leaveDays / 2;
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or JSON failure reports zero days.
            return 0.0;

        }
        return leaveDays;
    }

    /**
     * Returns one entry per workday element, reading its "day" field, or an empty string when that
     * field is absent.
     */
    public String[] getWorkdayNames() {
        String[] str = null;

        try {
            str = new String[workdays.length()];
            for (int i = 0; i < workdays.length(); i++) {
                str[i] = new JSONObject(workdays.get(i).toString()).optString("day");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return str;
    }

    public void addHolidays(JSONArray holidays) {
        try {
            JSONObject holiday;
            for (int i = 0; i < holidays.length(); i++) {
                holiday = holidays.getJSONObject(i);
                // Holidays whose first type entry is flagged optional are skipped and do not
                // reduce leave.
                if(holiday!=null &&
                        holiday.optJSONArray("type").getJSONObject(0).optBoolean("is_optional_holiday")){
                    continue;
                }
                // A single-day holiday uses its from_session. A range counts every day before
                // to_date in full and applies to_session only to the last day.
                if (!holiday.has("to_date")) {
                    leaveDateStrings.add(holiday.optString("from_date"));
                    addSessionKeys(holiday.optString("from_date"),holiday.optString("from_session"));
                    if (holiday.optString("from_session").equalsIgnoreCase("full")) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(dateFormat.parse(holiday.optString("from_date")));
                        leaveDates.add(calendar.getTime());
                    }
                } else {
                    Calendar calendar = Calendar.getInstance();
                    Date a, b;
                    a = dateFormat.parse(holiday.optString("from_date"));
                    b = dateFormat.parse(holiday.optString("to_date"));
                    calendar.setTime(a);
                    while (calendar.getTime().before(b)) {
                        leaveDateStrings.add(dateFormat.format(calendar.getTime()));
                        addSessionKeys(dateFormat.format(calendar.getTime()), "full");
                        leaveDates.add(calendar.getTime());
                        calendar.add(Calendar.DATE, 1);
                    }
                    leaveDateStrings.add(dateFormat.format(b));
                    addSessionKeys(dateFormat.format(b), holiday.optString("to_session"));
                    if (holiday.optString("to_session").equalsIgnoreCase("full")) {
                        Calendar calendarf = Calendar.getInstance();
                        calendarf.setTime(dateFormat.parse(holiday.optString("to_date")));
                        leaveDates.add(calendarf.getTime());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position i+1 matches the Calendar weekday number, so Monday-to-Friday working days give [1,
     * 7].
     */
    public void computeNonWorkingDays() {
        String[] days = new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        for (int i = 0; i < 7; i++) {
            if (!workingDays.contains(days[i])) {
                nonWorkingDays.add(i + 1);
            }
        }
    }

    /**
     * For each request date, a workday entry for the same weekday with session "first" excludes
     * that date's .2 key, and "second" excludes its .1 key. Example: Friday 08-03-2024 with
     * session "first" gives "2024Mar08.2".
     */
    public void addHalfDaySessions() {
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE",Locale.US);
        SimpleDateFormat monthFormat=new SimpleDateFormat("MMM", Locale.US);
        try {
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < allDates.size(); i++) {
                String day = formatter.format(dateFormat.parse(allDates.get(i)));
                String date = allDates.get(i).split("-")[0];
                String month = monthFormat.format(dateFormat.parse(allDates.get(i)));
                // The year is taken from the date text, so the key has the same shape as those
                // built with the yyyy formatter.
                String year = allDates.get(i).split("-")[2];
                for (int j = 0; j < workdays.length(); j++) {
                    JSONObject json = workdays.getJSONObject(j);
                    if (day.equalsIgnoreCase(json.optString("day"))) {
                        if (json.optString("session").equalsIgnoreCase("first")) {
                            specialHalfDays.add(year + month + date + ".2");
                        } else if (json.optString("session").equalsIgnoreCase("second")) {
                            specialHalfDays.add(year + month + date + ".1");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
