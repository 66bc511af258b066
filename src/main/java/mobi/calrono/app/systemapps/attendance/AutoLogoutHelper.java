/*
 * Works out when a logged-in account should be logged out automatically, and carries out that
 * logout. The time comes from the last stored attendance action and the first cached workday
 * profile: the matching day's shift end ("to_time") plus the cutoff's "duration" hours and
 * minutes. checkAutoLogout compares that time with now. Once it has passed, performAutoLogout
 * appends and stores a logout action, syncs, reports the end of tracking, broadcasts and notifies.
 * scheduleAutoLogout and scheduleAllAutoLogouts set an exact alarm for AutoLogoutReceiver at the
 * same time. Instances cache the last login and cutoff times for isAutoLoggedOut, and the two
 * refresh methods recompute them.
 */
package mobi.calrono.app.systemapps.attendance;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.notifier.AutoLogoutReceiver;
import mobi.calrono.app.systemapps.attendance2.AttendanceTracker;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.appsv2.TrackingHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoLogoutHelper {

     Context context;
    String accountId;
    /**
     * Either may be null: loginTime when there are no actions, the last one is a logout, or its
     * time does not parse; autoLogoutTime when no cutoff applies. Both are set in the constructor
     * and change only through the refresh methods.
     */
    Date loginTime, autoLogoutTime;


    public AutoLogoutHelper(Context context, String accountId) {
        this.context=context;
        this.accountId=accountId;
        loginTime= getLastLoginTime();
        autoLogoutTime= AutoLogoutHelper.computeAutoLogoutTime(context,accountId);
    }



    /**
     * Marks a tracking-end action as an auto logout at logoutTime, with location coordinates [0,
     * 0] and the same "dd-MM-yyyy HH:mm:ss.SSS" pattern that attendance actions use.
     */
    private static void addLogoutFields(JSONObject action, Date logoutTime){
        JSONObject location = new JSONObject();
        JSONArray coord = new JSONArray();
        coord.put(0);
        coord.put(0);
        CalronoHelper.putSafe(location, "coordinates", coord);
        CalronoHelper.putSafe(action, "location", location);
        CalronoHelper.putSafe(action, "is_auto_logout", true);
        CalronoHelper.putSafe(action, "at", DateUtils2.formatDate(logoutTime, "dd-MM-yyyy HH:mm:ss.SSS"));
    }

    /**
     * The request code accountId.hashCode() + 184 and the action must equal those in
     * scheduleAutoLogout. PendingIntent matching ignores extras, so this intent does not need
     * accountId or userId to find the alarm.
     */
    public static void cancelAutoLogoutAlarm(Context context, String accountId) {
        Intent intent = new Intent(context, AutoLogoutReceiver.class);
        // Must match the scheduled intent's action, otherwise the alarm is not found
        intent.setAction("action_auto_logout");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                accountId.hashCode() + 184, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Builds the logout entry that is appended to the attendance actions. The sequence number
     * comes from the database for this account, latitude and longitude are 0, and is_auto_logout
     * is true.
     */
    public static JSONObject buildLogoutAction(Context context, Date logoutTime, String accountId, String userId){
        JSONObject action = new JSONObject();
        AppDatabase db = AppDatabase.getInstance(context);
        int sequence = db.getNextActionSequence(accountId);
        CalronoHelper.putSafe(action, "action", "logout");
        CalronoHelper.putSafe(action, "action_time", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).format(logoutTime));
        CalronoHelper.putSafe(action, "action_sequence", sequence);
        CalronoHelper.putSafe(action, "user", userId);
        CalronoHelper.putSafe(action, "latitude", 0);
        CalronoHelper.putSafe(action, "longitude", 0);
        CalronoHelper.putSafe(action, "is_auto_logout", true);
        return action;
    }

    /**
     * Returns null unless every condition holds: actions exist, the last one is a login,
     * CalronoHelper.isAutoTimeEnabled is true, the first cached profile has a cutoff of type
     * "duration", and the login's weekday has a workday entry. It does not check that the login is
     * before the result. Example: login Monday 08:30 AM, shift 09:00 AM to 06:00 PM, cutoff
     * "02:30" gives Monday 08:30 PM.
     */
    public static Date computeAutoLogoutTime(Context context, String accountId) {
        Date autoLogoutTime = null;
        JSONArray actions = AppDatabase.getInstance(context).getAttendanceActions(accountId);
        if(actions != null && actions.length() > 0){
            JSONObject lastAction = actions.optJSONObject(actions.length() - 1);
            if(Attnd.Action.LOGIN.getValue().equals(lastAction.optString("action"))){
                if(CalronoHelper.isAutoTimeEnabled(context)) {
                    JSONArray profiles = CacheStore.getJsonArray(context, "workdayProfiles_" + accountId);
                    if (profiles != null && profiles.length() > 0) {
                        JSONObject workdayProfile = profiles.optJSONObject(0);
                        if(workdayProfile != null && workdayProfile.optJSONObject("cutoff") != null) {
                            JSONObject cutoff = workdayProfile.optJSONObject("cutoff");
                            String cutoffValue = cutoff.optString("value");
                            String cutoffType = cutoff.optString("type");
                            // Only "duration" is handled; any other cutoff type leaves the result
                            // null.
                            switch (cutoffType) {
                                case "duration":
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
                                        // A time that does not parse is caught below, and the
                                        // method returns null.
                                        Date loginTime = sdf.parse(lastAction.optString("action_time"));
                                        String weekDay = new SimpleDateFormat("EEEE", Locale.US).format(loginTime);
                                        JSONObject workday = findWorkday(workdayProfile, weekDay);
                                        boolean isSameDayShift = isSameDayShift(workday);
                                        if (workday != null) {
                                            String d = buildCutoffDateString(loginTime, workday, isSameDayShift);
                                            Date cutoffTime = addCutoffToDate(d, cutoffValue);
                                            autoLogoutTime = cutoffTime;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return autoLogoutTime;
    }

    /**
     * Returns the first entry whose "day" equals weekDay ignoring case, so "monday" matches
     * "Monday". Returns null when there is no "workdays" array or no entry matches.
     */
    public static JSONObject findWorkday(JSONObject workdayProfile, String weekDay) {
        JSONObject workday = null;
        JSONArray workdays = workdayProfile.optJSONArray("workdays");
        if(workdays != null){
            for(int j = 0; j < workdays.length(); j++){
                String day = workdays.optJSONObject(j).optString("day");
                if(day.equalsIgnoreCase(weekDay)){
                    workday = workdays.optJSONObject(j);
                    break;
                }
            }
        }
        return workday;
    }

    /**
     * Takes the time of the last action when it is anything other than "logout", not only a login.
     * Returns null on no actions, a logout, or a parse failure.
     */
    private Date getLastLoginTime() {
        JSONArray actions = AppDatabase.getInstance(context).getAttendanceActions(accountId);
        if (actions != null && actions.length() > 0) {
            JSONObject lastAction = actions.optJSONObject(actions.length() - 1);
            if (lastAction != null &&
                    !lastAction.optString("action").equals("logout")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
                try {
                    return sdf.parse(lastAction.optString("action_time"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The static synchronized modifier locks on the class, so concurrent checks run one at a time.
     * Each failed precondition breaks out of the labelled block, and nothing is changed. The
     * logout, when made, is stamped with the cutoff time rather than the current time. Example:
     * login Monday 08:30 AM, cutoff Monday 08:30 PM, check at 10:00 PM gives a logout at 08:30 PM.
     * performAutoLogout also appends to the actions array passed in.
     */
    public static synchronized void checkAutoLogout(final Context context, JSONArray actions, String accountId, String userId) {
        checkActions:
        {
            if (actions == null || actions.length() <= 0)
                break checkActions;
            JSONObject lastAction = actions.optJSONObject(actions.length() - 1);
            if (!Attnd.Action.LOGIN.getValue().equals(lastAction.optString("action")))
                break checkActions;
            if (!CalronoHelper.isAutoTimeEnabled(context))
                break checkActions;
            JSONArray workdayProfiles = CacheStore.getJsonArray(context, "workdayProfiles_" + accountId);
            if (workdayProfiles == null || workdayProfiles.length() <= 0)
                break checkActions;
            JSONObject workdayProfile = workdayProfiles.optJSONObject(0);
            if (workdayProfile == null || workdayProfile.optJSONObject("cutoff") == null)
                break checkActions;
            JSONObject cutoff = workdayProfile.optJSONObject("cutoff");
            String cutoffValue = cutoff.optString("value");
            String cutoffType = cutoff.optString("type");
            switch (cutoffType) {
                case "duration":
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
                        Date loginTime = sdf.parse(lastAction.optString("action_time"));
                        String weekDay = new SimpleDateFormat("EEEE", Locale.US).format(loginTime);
                        JSONObject workday = findWorkday(workdayProfile, weekDay);
                        boolean isSameDayShift = isSameDayShift(workday);
                        if (workday != null) {
                            String d = buildCutoffDateString(loginTime, workday, isSameDayShift);
                            Date cutoffTime = addCutoffToDate(d, cutoffValue);
                            // Logs out only when the login came before this cutoff and the cutoff
                            // has already passed; a cutoff still in the future does nothing.
                            if (loginTime.before(cutoffTime)) {
                                if (cutoffTime.before(Calendar.getInstance().getTime())) {
                                    performAutoLogout(context, actions, accountId, userId, cutoffTime);
                                }
                            } else {
                                // Login is past this cutoff: use the next day's shift end.
                                // If the next day has no workday entry, the exception handler
                                // below ends the check without a logout.
                                // Example: login Tuesday 11:00 PM, shift "09:00 AM" to "06:00 PM",
                                // cutoff "01:00". Tuesday 07:00 PM is before the login, so the
                                // cutoff becomes Wednesday 07:00 PM.
                                cutoffTime = nextDayCutoff(loginTime, workdayProfile, cutoffValue);
                                if (cutoffTime.before(Calendar.getInstance().getTime()))
                                    performAutoLogout(context, actions, accountId, userId, cutoffTime);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }


    /**
     * Stamps and stores the result only when endTracking returns an action without an "error" key.
     * The action is kept under its own temp_id, handed to the tracking handler, and then the
     * pending points and visit locations are sent.
     */
    private static void reportAutoLogout(Context context, String accountId, Date logoutDate) {
        JSONObject action = AttendanceTracker.endTracking(null, context, accountId, true);
        if (action != null && !action.has("error")) {
                addLogoutFields(action, logoutDate);
                AppDatabase.getInstance(context).insertContinuousTracking(action, action.optString("temp_id"), accountId);
                TrackingHelper.handleTrackingEvent(context, action, accountId);
                TrackingHelper.sendTrackingPoints(context, accountId);
                TrackingHelper.sendVisitLocations(context, accountId);
            }

    }


    /**
     * Writes a "stopAtt" location record at the logout time. It does so only when the attendance
     * metadata has checkin_enabled or the account has the trip meter enabled.
     */
    private static void sendStopAttendance(Context context, String accountId, Date logoutTime) {
        AppDatabase db = AppDatabase.getInstance(context);
        JSONObject appMetaData = db.findAppMetaData("attendance", context, accountId);
        if (appMetaData != null && (appMetaData.optBoolean("checkin_enabled") ||
                CalronoHelper.hasTripMeterEnabled(accountId, context))) {
            TrackingHelper.saveLocationRecord(context, "stopAtt", "", null, logoutTime, "",
                    accountId, "", true);
        }
    }

    /**
     * Appending to actions first makes the caller's array end with a logout, so a later check on
     * the same array stops at the login test. The action is stored as pending before
     * syncAttendance runs. The broadcasts and notification come last, after the data steps.
     */
    private static void performAutoLogout(
            Context context, JSONArray actions, String accountId, String userId, Date cutoffTime) {
        JSONObject logoutAction = AutoLogoutHelper.buildLogoutAction(context, cutoffTime, accountId, userId);
        actions.put(logoutAction);
        AppDatabase db = AppDatabase.getInstance(context);
        db.insertPendingAction(logoutAction, accountId, false);
        sendStopAttendance(context, accountId, cutoffTime);
        CalronoHelper.syncAttendance(context, accountId, userId);
        broadcastAutoLogout(context);
        reportAutoLogout(context, accountId,cutoffTime);
        TrackingHelper.sendCheckIns(context, accountId);
        broadcastLogoutAction(context, accountId, "logout");
        AutoLogoutHelper.showAutoLogoutNotification(context);
    }

    /**
     * Applies the same profile-and-cutoff test as the checks, but ignores the login state and the
     * cutoff type.
     */
    static boolean hasCutoffProfile(Context context, String accountId) {
        JSONArray workdayProfiles = CacheStore.getJsonArray(context, "workdayProfiles_" + accountId);
        if (workdayProfiles != null && workdayProfiles.length() > 0) {
            JSONObject workdayProfile = workdayProfiles.optJSONObject(0);
            if (workdayProfile != null && workdayProfile.optJSONObject("cutoff") != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses both times as "hh:mm a". It returns true for 09:00 AM to 06:00 PM. It returns false
     * for an overnight 10:00 PM to 06:00 AM shift and for equal times. A missing or unparseable
     * time, or a null workday, returns true.
     */
    public static boolean isSameDayShift(JSONObject workday) {
        try {
            String fromTimeStr = workday.optString("from_time");
            String toTimeStr = workday.optString("to_time");
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            Date fromTime = sdf.parse(fromTimeStr);
            Date toTime = sdf.parse(toTimeStr);
            if (fromTime.before(toTime)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Parses "dd-MM-yyyy hh:mm a" and adds the hours, then the minutes, from the "H:M" cutoff.
     * Example: 06:00 PM plus "02:30" gives 08:30 PM. 06:00 PM plus "7:00" rolls to 01:00 AM the
     * next day. A non-numeric part throws NumberFormatException, which the callers' catch blocks
     * absorb.
     */
    private static Date addCutoffToDate(String dateTime, String cutoffValue) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
        Date cutoffTime = sdf.parse(dateTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(cutoffTime);
        String[] parts = cutoffValue.split(":");
        if (parts.length > 0)
            calendar.add(Calendar.HOUR, Integer.parseInt(parts[0]));
        if (parts.length > 1)
            calendar.add(Calendar.MINUTE, Integer.parseInt(parts[1]));
        cutoffTime = calendar.getTime();
        return cutoffTime;
    }

    /**
     * A same-day shift ends on the login's date. Otherwise the end is taken on the following date.
     * Example: login 10:00 PM for a 10:00 PM to 06:00 AM shift gives the next date plus " 06:00
     * AM".
     */
    public static String buildCutoffDateString(Date loginTime, JSONObject workday, boolean isSameDayShift) {
        if (isSameDayShift) {
            return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(loginTime) + " " + workday.optString("to_time");
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(loginTime);
            calendar.add(Calendar.DATE, 1);
            return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime()) + " " + workday.optString("to_time");
        }
    }

    /**
     * Sends two implicit broadcasts carrying accountId: first the fixed stop-service action, then
     * one whose action is val.
     */
    static void broadcastLogoutAction(Context context, String accountId, String val) {
        Intent stopService = new Intent();
        stopService.putExtra("accountId", accountId);
        stopService.setAction("attendance_stop_sticky_service_login_reminder");
        context.sendBroadcast(stopService);
        Intent intent = new Intent();
        intent.putExtra("accountId", accountId);
        intent.setAction(val);
        context.sendBroadcast(intent);
    }


    /**
     * Like computeAutoLogoutTime, but when the login is not before that cutoff it gives the next
     * day's cutoff, as checkAutoLogout does. Returns null when no cutoff can be found.
     */
    private static Date computeScheduledLogoutTime(Context context, String accountId) {
        Date autoLogoutTime = computeAutoLogoutTime(context, accountId);
        if (autoLogoutTime == null)
            return null;
        try {
            JSONArray actions = AppDatabase.getInstance(context).getAttendanceActions(accountId);
            // computeAutoLogoutTime returned non-null, so the actions are non-empty and the last
            // one is a parseable login.
            JSONObject lastAction = actions.optJSONObject(actions.length() - 1);
            Date loginTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(lastAction.optString("action_time"));
            if (loginTime.before(autoLogoutTime))
                return autoLogoutTime;
            // The same non-null result guarantees the cached profiles and the first profile's
            // cutoff exist.
            JSONObject workdayProfile = CacheStore.getJsonArray(context, "workdayProfiles_" + accountId).optJSONObject(0);
            return nextDayCutoff(loginTime, workdayProfile, workdayProfile.optJSONObject("cutoff").optString("value"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The cutoff after the shift end of the day after the login. Throws NullPointerException when
     * that day has no workday entry.
     */
    private static Date nextDayCutoff(Date loginTime, JSONObject workdayProfile, String cutoffValue) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(loginTime);
        calendar.add(Calendar.DATE, 1);
        Date nextDate = calendar.getTime();
        JSONObject workday = findWorkday(workdayProfile, new SimpleDateFormat("EEEE", Locale.US).format(nextDate));
        // The next date is used with its own "to_time" as is, without the overnight shift check
        // that buildCutoffDateString applies.
        String d = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(nextDate) + " " + workday.optString("to_time");
        return addCutoffToDate(d, cutoffValue);
    }

    /**
     * When no time can be found, any alarm already set is left in place. Otherwise the old alarm
     * is cancelled and a new one is set with the same request code. FLAG_UPDATE_CURRENT makes the
     * stored intent carry the current accountId and userId.
     */
    static void scheduleAutoLogout(Context context,
                                   String accountId, String userId) {
        Date autoLogoutDate = AutoLogoutHelper.computeScheduledLogoutTime(context, accountId);
        if (autoLogoutDate != null) {
            AutoLogoutHelper.cancelAutoLogoutAlarm(context, accountId);
            Intent alarmedIntent = new Intent(context, AutoLogoutReceiver.class);
            alarmedIntent.putExtra("accountId", accountId);
            alarmedIntent.putExtra("userId", userId);
            alarmedIntent.setAction("action_auto_logout");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    accountId.hashCode() + 184, alarmedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                // Wakes up the device in Doze Mode
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        autoLogoutDate.getTime(), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= 19) {
                // Exact alarm that wakes up the device
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, autoLogoutDate.getTime(), pendingIntent);
            } else {
                // old APIs
                alarmManager.set(AlarmManager.RTC_WAKEUP, autoLogoutDate.getTime(), pendingIntent);
            }
        }
    }

    /**
     * Goes through each cached account that has a cutoff profile. Accounts without one are
     * skipped, and their alarms are not cancelled.
     */
    public static void scheduleAllAutoLogouts(Context context) {
        JSONArray accountArray = CacheStore.getAccountDetails(context);
        if (accountArray != null) {
            for (int i = 0; i < accountArray.length(); i++) {
                String accId = accountArray.optJSONObject(i).optString("accountId");
                String userId = accountArray.optJSONObject(i).optString("userid");
                if (AutoLogoutHelper.hasCutoffProfile(context, accId)) {
                    AutoLogoutHelper.scheduleAutoLogout(context, accId, userId);
                }
            }
        }
    }

    /**
     * Sent through the application context, so it does not depend on the lifetime of the caller's
     * context.
     */
    private static void broadcastAutoLogout(Context context) {
        Intent intent = new Intent("broadcast_attnd_autologout");
        intent.setAction("broadcast_attnd_autologout");
        context.getApplicationContext().sendBroadcast(intent);
    }


    /**
     * Tapping the notification opens AttendanceMainActivity on top of its parent stack and
     * dismisses the notification. The fixed id 1024 + 98 = 1122 makes each new notice replace the
     * previous one.
     */
    public static void showAutoLogoutNotification(Context context) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "calrono_notification_channel_id");
        builder.setSmallIcon(R.mipmap.ic_calrono);
        builder.setContentText(context.getString(R.string.attendance_auto_logout_noti_msg));
        Intent resultIntent = new Intent(context, AttendanceMainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(AttendanceMainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify((int) (1024 + 98), builder.build());
    }
    /**
     * True only when the cached login was before the cached cutoff, the cutoff has passed, and the
     * stored last action is now a logout. The cached times must come from before the logout,
     * because getLastLoginTime returns null once a logout is last.
     */
    public boolean isAutoLoggedOut() {
        if (loginTime != null && autoLogoutTime != null) {
            if (loginTime.before(autoLogoutTime) &&
                    autoLogoutTime.before(Calendar.getInstance().getTime())) {
                JSONArray actions = AppDatabase.getInstance(context).getAttendanceActions(accountId);
                if (actions.length()>0) {
                    JSONObject action = actions.optJSONObject(actions.length() - 1);
                    if (action != null && action.optString("action").equals("logout"))
                        return true;
                }
            }
        }
        return false;
    }
    /**
     * Recomputes the cutoff from the current stored actions and profile; it becomes null unless
     * the last action is a login.
     */
    public void refreshAutoLogoutTime() {
        autoLogoutTime = AutoLogoutHelper.computeAutoLogoutTime(context, accountId);
    }

    /**
     * Rereads the last action's time. After a logout this sets loginTime to null, so
     * isAutoLoggedOut then returns false.
     */
    public void refreshLoginTime() {
        loginTime = getLastLoginTime();
    }


}
