/*
 * Processes a login response that lists one or more accounts. For each entry in "result" it stores
 * user details, cached versions, permissions, nodes, reminder settings, attendance, tracking state
 * and geofences, runs a sync, and adds a short summary to accountDetails. Afterwards it records
 * the login time and caches all summaries. On the UI thread, onPostExecute shows an account list
 * when there are several accounts, or makes the single account current and shows the welcome
 * screen. The activity's jsonItems and accountDetails fields are written along the way.
 */
package mobi.calrono.app.httphelpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLoginActivity;
import mobi.calrono.app.login.AccountsListFragment;
import mobi.calrono.app.login.WelcomeUserFragment;
import mobi.calrono.app.sync.SyncManager;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.util.FirebaseTokenSignIn;
import mobi.calrono.appsv2.TrackingHelper;
import app.fields.MtokenStore;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLoginTask extends AsyncTask<String, Void, String> {

    /**
     * Application context taken from the activity; most storage calls use it, though some pass the
     * activity itself.
     */
    public Context context;
    private CalronoLoginActivity activity;
    /**
     * Summaries collected in doInBackground and read in onPostExecute, which AsyncTask runs only
     * after doInBackground returns.
     */
    private JSONArray accountDetails;
    private JSONObject loginResponse;

    public AccountLoginTask(CalronoLoginActivity activity, JSONObject accDetails) {
        this.activity = activity;
        this.loginResponse = accDetails;
        context = activity.getApplicationContext();
    }

    /**
     * Looks for the menu at the top level first, then under "sync", and returns null when neither
     * holds an array.
     */
    private static JSONArray extractMenu(JSONObject accountObj) {
        JSONArray menu;
        if(accountObj.optJSONArray("menu") != null) {
            menu = accountObj.optJSONArray("menu");
        } else if(accountObj.optJSONObject("sync") != null) {
            menu = accountObj.optJSONObject("sync").optJSONArray("menu");
        } else {
            menu = null;
        }
        return menu;
    }

    /**
     * Flattens one account object into string values for settings storage. Flags are encoded as
     * "1"/"0", designations default to "[]", and departments, workaddress and pic_color are added
     * only when present. It also saves the mtoken under the account id, so every call writes to
     * MtokenStore.
     */
    public static Map<String, String> buildUserDetails(Context context, JSONObject accountObj) {
        Map<String, String> userDetails = new HashMap<String, String>();
        // The id comes from "account", falling back to "accountId" when empty. buildAccountSummary
        // repeats this rule, and the two must agree because onPostExecute looks up the cached
        // details by the summary's id.
        String accountId = accountObj.optString("account");
        if(accountId == null || accountId.equals("")) {
            accountId = accountObj.optString("accountId");
        }
        userDetails.put("accountId", accountId);
        userDetails.put("userid", accountObj.optString("_id"));
        userDetails.put("firstName", accountObj.optString("firstname"));
        userDetails.put("lastName", accountObj.optString("lastname"));
        userDetails.put("email", accountObj.optString("email"));
        userDetails.put("mobileno", accountObj.optString("mobile"));
        userDetails.put("gender", accountObj.optString("gender"));
        userDetails.put("org_logo", accountObj.optString("org_logo"));
        boolean isManager = accountObj.optBoolean(AppConstants.isManagerKey);
        userDetails.put(AppConstants.isManagerCamelKey, isManager?"1":"0");
        JSONArray designationsJsonArray = accountObj.optJSONArray("designations");
        if(designationsJsonArray == null) designationsJsonArray = new JSONArray();
        userDetails.put("designations", designationsJsonArray.toString());
        userDetails.put("profilePicOriginalUrl", accountObj.optString("profile_pic_original"));
        userDetails.put("profilePicThumbnailUrl", accountObj.optString("profile_pic_thumbnail"));
        userDetails.put("coverPicUrl", accountObj.optString("cover_pic"));
        userDetails.put("mtoken", accountObj.optString("mtoken"));
        userDetails.put("org_name", accountObj.optString("org_name"));
        userDetails.put("url_root", accountObj.optString("url_root"));
        userDetails.put("first_login", accountObj.optBoolean("first_login")?"1":"0");
        userDetails.put("web_admin", !accountObj.optBoolean("web_admin")?"0":"1");
        if(accountObj.optJSONArray("departments") != null) {
            userDetails.put("departments", accountObj.optJSONArray("departments").toString());
        }

        if(accountObj.optJSONObject("workaddress") != null) {
            userDetails.put("workaddress", accountObj.optJSONObject("workaddress").toString());
        }
        if(!accountObj.optString("pic_color").equals("")) {
            userDetails.put("pic_color", accountObj.optString("pic_color"));
        }
        userDetails.put("locale", accountObj.optString("locale"));
        MtokenStore.saveMtoken(context, accountId, accountObj.optString("mtoken"));
        return userDetails;
    }

    /**
     * Builds the short per-account record kept in accountDetails and handed to the account list.
     * web_admin is copied with optString, so a boolean true arrives as "true", unlike the "1"/"0"
     * used in user details.
     */
    public static JSONObject buildAccountSummary(JSONObject accountObj) {
    	String accountId = accountObj.optString("account");
        if(accountId == null || accountId.equals("")) {
        	accountId = accountObj.optString("accountId");
        }
        JSONArray menu = extractMenu(accountObj);

        JSONObject accountJsonObj = CalronoHelper.buildJson("accountId", accountId, "userid", accountObj.optString("_id"),
                "name", accountObj.optString("org_name"), "url_root", accountObj.optString("url_root"),
                "web_admin", accountObj.optString("web_admin"), "attendance_history_present", accountObj.optBoolean("attendance_history_present"),
                "menu", menu, "account_settings", accountObj.optJSONObject("account_settings"),
                "pic_color", accountObj.optString("pic_color"),
                "org_logo", accountObj.optString("org_logo"));
        return accountJsonObj;
    }

    /**
     * Only the first entry of latest_tracking_point is used. Tracking counts as on for any event
     * other than "tracking.ended", including an empty one. trip_date is converted to the day-first
     * pattern, and if reformatDateStr returns null the raw string is kept.
     */
    private void saveTrackingPoint(JSONObject syncObj, String accountId) {
        if(syncObj != null && syncObj.has("latest_tracking_point")) {
            JSONArray trackingList = syncObj.optJSONArray("latest_tracking_point");
            if(trackingList != null && trackingList.length()>0) {
                JSONObject trackingObj = trackingList.optJSONObject(0);
                boolean isTrackingOn = !trackingObj.optString("event").equals("tracking.ended");
                String trip_date = trackingObj.optString("trip_date");
                trip_date = CalronoHelper.reformatDateStr(trip_date, "yyyy-MM-dd'T'HH:mm:ss", "dd-MM-yyyy HH:mm:ss");
                if(trip_date == null) trip_date = trackingObj.optString("trip_date");
                TrackingHelper.saveTrackingState(accountId, context, isTrackingOn, trip_date,
                        trackingObj.optString("tracking_type"));
            }
        }
    }

    /**
     * Writes the flattened details through OfflineSyncManager.storeSettings, creating a new
     * manager on each call.
     */
    public static void saveUserDetails(Context context, Map<String, String> userDetails) {
        OfflineSyncManager offlineSyncManager = new OfflineSyncManager(context);
        offlineSyncManager.storeSettings(userDetails);
    }

    /**
     * Writes only when no current account is stored yet, so on a first login the first account in
     * the result wins. onPostExecute overwrites it unconditionally when there is exactly one
     * account.
     */
    private void storeCurrentAccountId(String accountId) {
        if (CacheStore.getString(context, "currentAccountId") == null) {
            CacheStore.put(context, "currentAccountId", accountId);
        }
    }

    /**
     * Inserts each entry of sync.office_locations as a geofence for the account, and returns
     * quietly when sync or the array is missing.
     */
    private void saveOfficeLocations(JSONObject synObj, String accountId) {
        if(synObj == null) return;
        JSONArray officeLocation = synObj.optJSONArray("office_locations");
        if(officeLocation == null) return;
        for(int i=0;i<officeLocation.length();i++) {
            JSONObject goefence = officeLocation.optJSONObject(i);
            AppDatabase appDatabase = AppDatabase.getInstance(context);
            appDatabase.insertGeofence(goefence, accountId);
        }
    }

    /**
     * Runs only when attendance_history_present is true and sync.attendance_data is an object.
     * first_attendance_date is stored as its JSON text under user_joining_month, and break_ups
     * goes to the pending actions keyed by the raw "account" field.
     */
    private void saveAttendanceData(JSONObject accountObj, Context context) {
        if(accountObj.optBoolean("attendance_history_present")) {
            JSONObject syncJson = accountObj.optJSONObject("sync");

            if(syncJson != null && syncJson.optJSONObject("attendance_data") != null) {
                if(syncJson.optJSONObject("first_attendance_date") != null) {
                    Attnd.putStringPref(context, "user_joining_month", syncJson.optJSONObject("first_attendance_date").toString(), accountObj.optString("account"));
                }
                AppDatabase.getInstance(context).insertPendingActions(syncJson.optJSONObject("attendance_data").optJSONArray("break_ups"),
                        accountObj.optString("account"), true);
            }
        }
    }

    /**
     * When settings.attendance exists, stores three preferences and returns. Otherwise only the
     * login reminder is switched on, and the idle and snooze preferences are left as they were.
     */
    private void saveReminderSettings(JSONObject settingObj, String accountId) {

        if(settingObj != null) {
            boolean reminderEnabled;
            JSONObject assistantSettings = settingObj.optJSONObject("attendance");
            if(assistantSettings != null) {
                // Alert enabled
                int alertEnabled = assistantSettings.optInt("is_alert_enabled", 1);
                // A missing is_alert_enabled defaults to 1, so the reminder stays on unless the
                // server sends 0.
                reminderEnabled = alertEnabled == 0 ? false : true;
                Attnd.putBooleanPref(context, "attendance_login_reminder_preferences_key", reminderEnabled, accountId);

                //Idle time
                int idleTime= assistantSettings.optInt("idle_time_duration", -1);
                // A missing idle_time_duration becomes -1, which maps to code 0.
                int idleCode = idleTimeToCode(idleTime);
                Attnd.putIntPref(context, "reminder_time", idleCode, accountId);

                // Snooze timer preference
                int snoozeTimerPref = assistantSettings.optInt("snooze_time_duration", 0);
                // The snooze value is stored as received, or 0 when absent.
                Attnd.putIntPref(context, "attendance_snooze_timer_value_preference_key", snoozeTimerPref, accountId);

                return;
            }


        }
        Attnd.putBooleanPref(context, "attendance_login_reminder_preferences_key", true, accountId);

    }

    /**
     * Maps an idle value to a code from 0 to 4, accepting both tens and single digits. For
     * example, 30 and 3 both give 3, 40 and 50 give 4, and anything else, such as 15 or -1, gives
     * 0.
     */
    private int idleTimeToCode(int idleTime) {
        int idleCode;
        switch (idleTime) {
            case 10:
            case 1:
                idleCode = 1;
                break;
            case 20:
            case 2:
                idleCode = 2;
                break;
            case 30:
            case 3:
                idleCode = 3;
                break;
            case 40:
            case 50:
            case 4:
                idleCode = 4;
                break;
            default:
                idleCode = 0;
        }
        return idleCode;
    }

    @Override
    protected String doInBackground(String... params) {
        // Created here so onPostExecute always finds a non-null array, even if the result is
        // empty.
        accountDetails = new JSONArray();
        // Shares the raw account list with the activity through its jsonItems field.
        activity.jsonItems = loginResponse.optJSONArray("result");
        int counter = activity.jsonItems.length();
        Log.d("calrono", "Accounts Length -> " + counter);
        for (int count = 0; count < counter; count++) {
            String counterMsg = activity.getString(R.string.account_no);
            Log.d("calrono", counterMsg + (count+1));
            JSONObject accountObj = activity.jsonItems.optJSONObject(count);
            String accountId = accountObj.optString("account");
            // Each cache entry in this loop is per account; the versions entry is keyed by the raw
            // "account" field.
            CacheStore.put(activity, "cacheVersions_"+accountId, accountObj.optJSONObject("versions"));
            Map<String, String> userDetails = buildUserDetails(context, accountObj);
            saveUserDetails(activity, userDetails);
            // A JSON copy of the details gets the email fields, with email_enabled defaulting to
            // false, and is cached as userDetails_<id>, the key onPostExecute reads back.
            JSONObject userDetailJson = new JSONObject(userDetails);
            CalronoHelper.putSafe(userDetailJson, "email_enabled", accountObj.optBoolean("email_enabled", false));
            CalronoHelper.putSafe(userDetailJson, "email_integrations", accountObj.optJSONArray("email_integrations"));
            CacheStore.put(activity, "userDetails_"+userDetailJson.optString("accountId"), userDetailJson);

            storeCurrentAccountId(userDetailJson.optString("accountId"));
            // Sign-in user to Firebase
            if(accountObj.has("firebaseTokens")) {
                // Firebase sign-in is attempted only when the account carries firebaseTokens.
                FirebaseTokenSignIn.signInWithTokens(accountObj.optJSONObject("firebaseTokens"), context, null);
            }
            // Failures while caching permissions or nodes are logged, so the remaining steps for
            // this account still run.
            try {
                JSONArray permissions = accountObj.optJSONArray("permissions");
                if(permissions != null) {
                    CalronoHelper.putSafe(userDetailJson, "permissions", permissions);
                }
                if(accountObj.has("nodes")) {
                    CacheStore.put(activity.getApplicationContext(), "nodes_" + userDetailJson.optString("accountId"),
                            accountObj.optJSONObject("nodes"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Save reminder settings
            saveReminderSettings(accountObj.optJSONObject("settings"), accountId);

            // A failing sync is logged and does not stop the attendance, tracking, geofence and
            // summary steps for this account, nor the later accounts.
            try {
                SyncManager syncManager = new SyncManager(activity);
                syncManager.syncAccount(accountId, accountObj);
            } catch (Exception e) {
                e.printStackTrace();
            }

            saveAttendanceData(accountObj, activity.getApplicationContext());

            saveTrackingPoint(accountObj.optJSONObject("sync"), accountObj.optString("account"));

            saveOfficeLocations(accountObj.optJSONObject("sync"), accountObj.optString("account"));

            // The summary is appended only after all of the account's data is stored, and then the
            // account's sync time is recorded.
            JSONObject accountJsonObj = buildAccountSummary(accountObj);
            accountDetails.put(accountJsonObj);

            CalronoHelper.saveLastSyncTime(context, accountId);
        }
        // Save last login time
        DateTime now = new DateTime();
        // Joda's toString gives an ISO timestamp with milliseconds and offset; it is reformatted
        // and stored under the login title key in the database.
        String dateTimeStr = now.toString();
        dateTimeStr = CalronoHelper.reformatDateStr(dateTimeStr, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss");

        AppDatabase db = AppDatabase.getInstance(context);
        db.storeExtraInfo(AppConstants.loginTitle, dateTimeStr);

        // All summaries are cached once the loop ends; the String result is not used, so null is
        // returned.
        CacheStore.put(context, "accountDetails", this.accountDetails);
        return null;
    }

    @Override
    protected void onPostExecute(String file_url) {
        super.onPostExecute(file_url);

        // Picks the screen by account count: more than one shows the account list, exactly one
        // opens that account directly, and zero shows nothing.
        if(accountDetails.length() > 1) {
            // Pass account details
            Bundle bundle = new Bundle();
            // The list fragment receives the summaries as a JSON string. The Handler is created in
            // onPostExecute, which runs on the main thread, so the fragment is shown there after a
            // 1000 ms delay.
            bundle.putString("accountDetails", accountDetails.toString());
            // set Fragmentclass Arguments
            final AccountsListFragment accountsListFragment = new AccountsListFragment();
            accountsListFragment.setArguments(bundle);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.showFragment(accountsListFragment);
                }
            }, 1000);
        } else if(accountDetails.length() == 1) {
            // If only one account is present, auto load that account
            JSONObject accountObject = accountDetails.optJSONObject(0);
            // Restores the details cached in doInBackground under the same id and marks this
            // account as current, replacing any earlier choice.
            String accountId = accountObject.optString("accountId");

            JSONObject savedUserDetails = CacheStore.getJsonObject(activity, "userDetails_"+accountId);
            CacheStore.putUserDetails(activity, savedUserDetails);
            CacheStore.put(activity, "currentAccountId", accountId);
            activity.accountDetails = CalronoHelper.buildAccountJson(activity, accountId);

            // send instance id
            try {
                // A failing token request is logged, and the welcome screen is still shown.
                Log.d("calrono", activity.getString(R.string.user_verified_msg));
                activity.requestInstanceToken();
            } catch (Exception e) {
                e.printStackTrace();
            }

            final WelcomeUserFragment welcomeUserFragment = new WelcomeUserFragment();
            activity.showFragment(welcomeUserFragment);
        }

    }

}
