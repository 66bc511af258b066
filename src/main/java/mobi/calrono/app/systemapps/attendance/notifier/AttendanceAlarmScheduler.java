/*
 * Schedules the next attendance start or stop reminder for one account as a single RTC_WAKEUP
 * broadcast to NotifierReceiver. refresh() cancels the current alarm, then reads the cached
 * workday profile and builds per-weekday profiles, special cases by weekday, approved-leave
 * sessions and holiday sessions. It then walks forward from today, one day at a time, until a day
 * is neither unscheduled, off, on holiday, on leave nor already past, and sets the alarm there.
 * The helpers share mutable state: checks such as selectFirstHalf, updateCurrentSession and
 * isSpecialCaseSkipped set timeKey, sessionStr, nightShift and currentDaySession as side effects,
 * and scheduleAlarm reads whatever values the last check left behind.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceAlarmScheduler {
    /**
     * Names which time of the current profile the next reminder uses: "from_time", "half_time" or
     * "to_time".
     */
    private String timeKey = "from_time";

    private int currentMonth;

    private DateTime currentDate;
    private String sessionStr;
    private JSONObject currentDaySession;

    /**
     * Indexed by Joda's getDayOfWeek(), which runs from 1 (Monday) to 7 (Sunday), so entry 0 is
     * never read.
     */
    private String[] weekDays =
            {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    private HashMap<String, JSONObject> dayProfiles = new HashMap<>();

    private boolean nightShift = false;
    private boolean offDay = false;

    // Stores approved leaves sessions
    private HashMap<String, ArrayList<String>> workdaySessions = new HashMap<>();

    // Stores holiday sessions for all the months
    private HashMap<String, ArrayList<String>> holidaySessions = new HashMap<>();
    // Special cases keyed by their weekday name
    private HashMap<String, JSONObject> specialCaseByDay = new HashMap<>();

    private Context context;
    private AlarmManager alarmManager;

    private JSONArray workdays;
    private int requestCode;
    private JSONArray specialCases;
    private String accountId;

    public AttendanceAlarmScheduler(Context context, String accountId) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.accountId = accountId;
        // Same derivation as in AttendanceAlarmCanceller, so every alarm for this account shares
        // one request code.
        requestCode = 101 + accountId.hashCode();
    }

    /**
     * Expands each range into single dates with one session each. For a three-day entry, day one
     * gets from_session, day two "full" and day three to_session. A one-day range takes
     * from_session, because j == 0 is tested first. Each session is appended to the date's list,
     * so several overlapping entries on one date accumulate.
     */
    private void collectSessions(JSONArray jsonArray, HashMap<String, ArrayList<String>> sessionMap) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            String fromDate = jsonObject.optString("from_date", null);
            String toDate = jsonObject.optString("to_date", null);
            if (toDate != null) {
                ArrayList<String> dates = CalronoHelper.getDatesBetween(fromDate, toDate, "dd-MM-yyyy");
                for (int j = 0; j < dates.size(); j++) {
                    JSONObject leaveSessionAndDate = new JSONObject();
                    String date = dates.get(j);
                    String session;
                    if (j == 0) {
                        session = jsonObject.optString("from_session", null);
                    } else if (j == dates.size() - 1) {
                        session = jsonObject.optString("to_session", null);
                    } else {
                        session = "full";
                    }
                    CalronoHelper.putSafe(leaveSessionAndDate, "session", session);
                    CalronoHelper.putSafe(leaveSessionAndDate, "date", date);
                    if (sessionMap.containsKey(date)) {
                        ArrayList<String> sessions = sessionMap.get(date);
                        sessions.add(session);
                        sessionMap.put(date, sessions);
                    } else {
                        ArrayList<String> sessions = new ArrayList<>();
                        sessions.add(session);
                        sessionMap.put(date, sessions);
                    }
                }
            } else {
                ArrayList<String> sessions = new ArrayList<>();
                sessions.add(jsonObject.optString("from_session"));
                holidaySessions.put(jsonObject.optString("from_date"), sessions);
            }
        }
    }

    private void loadHolidays() {

        JSONArray holidayProfiles = CacheStore.getJsonArray(context, "holidayProfiles_" + accountId);
        // Only the first holiday profile is read. Its "holidays" field is a JSON string that must
        // be parsed into an array first.
        if (holidayProfiles != null && holidayProfiles.length() > 0) {
            collectSessions(CalronoHelper.parseJsonArray(holidayProfiles.optJSONObject(0).optString("holidays")), holidaySessions);
        }
    }

    private void loadWorkdaySessions() {
        JSONArray approvedLeaves = AppDatabase.getInstance(context).getApprovedLeaves(accountId);
        collectSessions(approvedLeaves, workdaySessions);
    }

    private DateTime parseTime(String date, String key) {
        // Combines a dd-MM-yyyy date with a time such as "09:30 AM" taken from currentDaySession,
        // so currentDaySession must be set before any call.
        return CalronoHelper.parseDateTime(date + " " + currentDaySession.optString(key), "dd-MM-yyyy hh:mm a");
    }

    private void indexSpecialCases() {
        if (specialCases != null) {
            for (int i = 0; i < specialCases.length(); i++) {
                specialCaseByDay.put(specialCases.optJSONObject(i).optString("day"), specialCases.optJSONObject(i));
            }
        }
    }

    private void indexWorkdays() {
        for (int i = 0; i < workdays.length(); i++) {
            JSONObject day = workdays.optJSONObject(i);
            dayProfiles.put(day.optString("day"), day);
        }
    }

    /**
     * indexWorkdays must run before updateCurrentSession, because the latter looks up today's
     * profile in dayProfiles.
     */
    private void loadSchedule(DateTime dateTime) {
        indexWorkdays();
        updateCurrentSession(dateTime);
        indexSpecialCases();
        loadWorkdaySessions();
        loadHolidays();
    }

    /**
     * A day counts as a holiday only if both halves are unavailable. If the first listed session
     * is "first", the second half must also be a holiday, on leave, or already ended.
     * isSessionCovered may then move timeKey and sessionStr to the second half's next reminder.
     * Any session value other than "first", "second" or "full" counts as a whole-day holiday.
     */
    private boolean isOnHoliday(String date) {
        if (holidaySessions.containsKey(date)) {
            ArrayList<String> holidaySession = holidaySessions.get(date);
            if (holidaySession == null || holidaySession.size() == 0) return false;
            if (holidaySession.contains("full")) return true;
            switch (holidaySession.get(0)) {
                case "first":
                    return holidaySession.contains("second") || isSessionCovered("second", date);
                case "second":
                    return holidaySession.contains("first") || isSessionCovered("first", date);
            }
            return true;
        }
        return false;
    }

    /**
     * Same rule as isOnHoliday, but for approved leave. A half-day leave makes selectSecondHalf or
     * selectFirstHalf pick the reminder in the other half, and the day is skipped only when that
     * half has already ended.
     */
    private boolean isWorkdayCovered(String date) {
        if (workdaySessions.containsKey(date)) {
            ArrayList<String> workdaySession = workdaySessions.get(date);
            if (workdaySession == null || workdaySession.size() == 0) return false;
            if (workdaySession.contains("full")) return true;
            switch (workdaySession.get(0)) {
                case "first":
                    return workdaySession.contains("second") || selectSecondHalf(date);
                case "second":
                    return workdaySession.contains("first") || selectFirstHalf(date);
            }
            return true;
        }
        return false;
    }

    /**
     * The || chain short-circuits in this order. isNotScheduled is checked first, so an
     * unscheduled day never reaches parseTime with a missing profile. The holiday and leave checks
     * may change timeKey before isPastTime reads it.
     */
    private boolean shouldSkipDay(String date, String day) {
        return isNotScheduled(date, day) ||
                isOnHoliday(date) ||
                isWorkdayCovered(date) ||
                offDay ||
                isPastTime(date);
    }

    private boolean isPastTime(String date) {
        DateTime time = parseTime(date, timeKey);
        // On a night shift the end time falls on the next calendar day. From 10:00 PM to 06:00 AM,
        // to_time parses as 06:00 AM of the same date and is moved one day forward.
        if (nightShift && timeKey.equals("to_time"))
            time = time.plusDays(1);
        return new DateTime().isAfter(time);
    }

    /**
     * Returns true when the session is on leave (or the leave is "full"). Otherwise it checks
     * whether that half has already ended, which also sets timeKey and sessionStr to that half's
     * next reminder.
     */
    private boolean isSessionCovered(String sessionKey, String date) {
        if (workdaySessions.containsKey(date)) {
            ArrayList<String> workdaySessionList = workdaySessions.get(date);
            if (workdaySessionList.contains(sessionKey) || workdaySessionList.contains("full")) {
                return true;
            }
        }
        // Reached whenever the requested session is not covered by leave.
        return sessionKey.equals("second") ? selectSecondHalf(date) : selectFirstHalf(date);
    }

    /**
     * Returns true only when a special case for this weekday and week of month replaces
     * currentDaySession. An "off" case sets offDay and returns false, so shouldSkipDay skips the
     * date. Every non-matching day clears offDay.
     */
    private boolean applySpecialCase() {
        String weekdayName = weekDays[currentDate.getDayOfWeek()];
        if (specialCaseByDay != null && specialCaseByDay.size() > 0
                && specialCaseByDay.containsKey(weekdayName)) {
            JSONObject weekDaySpecialCase = specialCaseByDay.get(weekdayName);
            // Week of month is (dayOfMonth - 1) / 7 + 1: days 1–7 give 1, days 8–14 give 2, and the
            // 15th gives 3.
            if (weekDaySpecialCase.optInt("week") == (currentDate.getDayOfMonth() - 1) / 7 + 1) {
                String optString = weekDaySpecialCase.optString("session");
                // "off" marks the day to be skipped. Any other session replaces the day's profile
                // for this date.
                switch (optString) {
                    case "off":
                        offDay = true;
                        return false;
                    default:
                        currentDaySession = weekDaySpecialCase;
                        return true;
                }
            }
        }
        offDay = false;
        return false;
    }

    private boolean isSpecialCaseSkipped(String date) {
        // Picks the next reminder of the special-case session, then applies the usual checks.
        sessionStr = currentDaySession.optString("session");
        // Recomputed here because the special case may carry times that differ from the weekday
        // profile.
        nightShift = parseTime(date, "from_time").isAfter(parseTime(date, "to_time"));
        // A "second" session starts at half_time. Before the start the reminder is the start;
        // after it, the end ("half_time" for a "first" session, otherwise "to_time").
        String startKey = sessionStr.equals("second") ? "half_time" : "from_time";
        if (new DateTime().isBefore(parseTime(date, startKey))) {
            timeKey = startKey;
        } else {
            timeKey = sessionStr.equals("first") ? "half_time" : "to_time";
        }
        return isOnHoliday(date) || isWorkdayCovered(date) || isPastTime(date);
    }

    private boolean isNotScheduled(String date, String day) {
        // A day is unscheduled when no workday profile exists for its weekday name.
        return !specialCaseByDay.containsKey(date) &&
                !dayProfiles.containsKey(day);
    }

    private void scheduleAlarm(String date) {
        DateTime time = parseTime(date, timeKey);
        if (nightShift && timeKey.equals("to_time")) {
            time = time.plusDays(1);
        }

        String attendanceNotificationAction;
        String attendanceNotificationString;
        // half_time ends a "first" session and starts a "second" one, so it maps to a stop or
        // start reminder accordingly. from_time and to_time map directly.
        if (timeKey.equals("half_time")) {
            if (sessionStr.equals("first")) {
                attendanceNotificationAction = "to_time";
                attendanceNotificationString = context.getString(R.string.stop_attendance_noti_txt);
            } else {
                attendanceNotificationAction = "from_time";
                attendanceNotificationString = context.getString(R.string.start_attendance_noti_txt);
            }
        } else {
            attendanceNotificationAction = timeKey;
            attendanceNotificationString = attendanceNotificationAction.equals("from_time")
                    ? context.getString(R.string.start_attendance_noti_txt)
                    : context.getString(R.string.stop_attendance_noti_txt);
        }

        Log.v("calrono", "Alarm is set at - " + time.toString() + " accountId - { " + accountId + " } (NEW)");

        Intent intent = new Intent(context, NotifierReceiver.class);
        intent.putExtra("attendance_notification_action_key", attendanceNotificationAction);
        intent.putExtra("attendance_notification_string_key", attendanceNotificationString);
        intent.putExtra("accountId", accountId);
        // FLAG_UPDATE_CURRENT with the fixed request code replaces the extras of any existing
        // PendingIntent, and AlarmManager.set replaces a matching alarm, so at most one reminder
        // per account is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getMillis(), pendingIntent);
    }

    private void scheduleNotifications() {
        JSONArray workdayProfiles = CacheStore.getJsonArray(
                context, "workdayProfiles_" + accountId);

        // These early returns happen after refresh() has already cancelled the alarm, so a missing
        // profile leaves no reminder set.
        if (workdayProfiles == null || workdayProfiles.length() == 0) {
            return;
        }
        workdays = workdayProfiles.optJSONObject(0).optJSONArray("workdays");

        if (workdays == null || workdays.length() == 0) {
            return;
        }
        // Only the first workday profile is used, and special_cases may be absent (null).
        // indexSpecialCases allows for that.
        specialCases = workdayProfiles.optJSONObject(0).optJSONArray("special_cases");
        // Cancels all previously scheduled notifications
        cancelAlarm();

        currentDate = new DateTime();
        currentMonth = currentDate.getMonthOfYear();
        loadSchedule(currentDate);
        // Select current day session
        String dayKey = weekDays[currentDate.getDayOfWeek()];
        String dateKey = CalronoHelper.formatDateTime(currentDate, "dd-MM-yyyy");
        // Finds the first schedulable day
        while (applySpecialCase() ? isSpecialCaseSkipped(dateKey) : shouldSkipDay(dateKey, dayKey)) {
            currentDate = currentDate.plusDays(1);
            if (currentDate.getMonthOfYear() != currentMonth) {
                currentMonth = currentDate.getMonthOfYear();
                updateCurrentSession(currentDate);
            }
            dateKey = CalronoHelper.formatDateTime(currentDate, "dd-MM-yyyy");
            dayKey = weekDays[currentDate.getDayOfWeek()];
            // May be null on a weekday without a profile. updateCurrentSession then returns early,
            // and isNotScheduled skips the day before any time is parsed.
            currentDaySession = dayProfiles.get(dayKey);
            updateCurrentSession(currentDate);
        }
        // Sets the actual future time and key
        scheduleAlarm(dateKey);
    }

    /**
     * Returns true when the first half has ended. Otherwise it picks its next reminder: from 09:00
     * AM with half time 01:00 PM, at 11:00 AM the key becomes "half_time".
     */
    private boolean selectFirstHalf(String date) {
        sessionStr = "first";
        if (new DateTime().isBefore(parseTime(date, "from_time"))) {
            timeKey = "from_time";
        } else if (new DateTime().isBefore(parseTime(date, "half_time"))) {
            timeKey = "half_time";
        } else {
            return true;
        }
        return false;
    }

    /**
     * Second-half counterpart: half_time while the half has not started, to_time while it runs,
     * and true once to_time has passed.
     */
    private boolean selectSecondHalf(String date) {
        sessionStr = "second";
        if (new DateTime().isBefore(parseTime(date, "half_time"))) {
            timeKey = "half_time";
        } else if (new DateTime().isBefore(parseTime(date, "to_time"))) {
            timeKey = "to_time";
        } else {
            return true;
        }
        return false;
    }

    /**
     * Resets currentDaySession to the weekday profile and picks the next reminder key for the
     * current time. A "second" session begins at half_time. For other sessions, from_time is used
     * until the start, then half_time for "first" or to_time otherwise.
     */
    private void updateCurrentSession(DateTime currentDay) {
        final DateTime currentTime = new DateTime();
        final String dayOfWeek = weekDays[currentDay.getDayOfWeek()];
        final JSONObject currentWorkDay = dayProfiles.get(dayOfWeek);
        if (currentWorkDay == null) {
            return;
        }
        currentDaySession = currentWorkDay;
        sessionStr = currentWorkDay.optString("session");
        final DateTime startTime = parseTime(CalronoHelper.formatDateTime(currentDay, "dd-MM-yyyy"), "from_time");
        final DateTime halfTime = parseTime(CalronoHelper.formatDateTime(currentDay, "dd-MM-yyyy"), "half_time");
        final DateTime endTime = parseTime(CalronoHelper.formatDateTime(currentDay, "dd-MM-yyyy"), "to_time");

        // nightShift is recomputed for each day's profile.
        nightShift = startTime.isAfter(endTime);
        if (currentWorkDay.optString("session").equals("second")) {
            if (currentTime.isBefore(halfTime)) {
                timeKey = "half_time";
            } else {
                timeKey = "to_time";
            }
        } else {
            if (currentTime.isBefore(startTime)) {
                timeKey = "from_time";
            } else if (currentWorkDay.optString("session").equals("first")) {
                timeKey = "half_time";
            } else {
                timeKey = "to_time";
            }
        }
        // A half_time equal to from_time or to_time as text collapses onto that key, so start or
        // stop is chosen instead of a separate half-time reminder. With session "first" after
        // 09:00 AM and half_time "09:00 AM" equal to from_time, the key becomes "from_time".
        if (timeKey.equals("half_time")) {
            if (currentDaySession.optString("half_time").equals(currentDaySession.optString("from_time"))) {
                timeKey = "from_time";
            } else if (currentDaySession.optString("half_time").equals(currentDaySession.optString("to_time"))) {
                timeKey = "to_time";
            }
        }
    }

    public void cancelAlarm() {
        // Intent matching ignores extras, so this intent matches the one scheduleAlarm registers
        // with any action string, as long as the request code is the same.
        Intent intent = new Intent(context, NotifierReceiver.class);
        intent.putExtra("attendance_notification_action_key", "from_time");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
        alarmManager.cancel(pendingIntent);
    }

    public void refresh() {
        cancelAlarm();
        // Nothing is scheduled for an account without a stored attendance record, but its alarm is
        // still cancelled first.
        if (!AppUtils.hasStoredRecord(accountId, context, "attendance")) {
            return;
        }
        try {
            scheduleNotifications();
        } catch (Exception e) {
            e.printStackTrace();
            // Captures the shared scheduling state at the moment of failure, so the saved anomaly
            // report shows which profile, key and date were being processed.
            JSONObject hashMap = CalronoHelper.buildJson(
                    "workdayProfiles", workdays,
                    "currentDaySession", currentDaySession,
                    "remindFor", timeKey,
                    "currentDate", currentDate,
                    "sessionStr", sessionStr,
                    "is_night_shift", nightShift);
            JSONObject errorReport = CalronoApplication.buildErrorReport(e, context);
            CalronoHelper.putSafe(errorReport, "extra_info", hashMap);
            CalronoHelper.putSafe(errorReport, "type", "anomaly");
            AppDatabase.getInstance(context).saveBugReport(errorReport, true);
        }
    }
}
