package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import app.fields.MtokenStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.util.DateUtils2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared SQLiteOpenHelper for the app's local tables, handed out through getInstance.
 */
public class AppDatabase extends SQLiteOpenHelper {

    public static final String CHECKIN_TABLE = "CheckinTbl";
    public static final String OFFLINE_REPORTS_TABLE = "offlineFeeds";
    public static final String CLAIMS_TABLE = "Claims";
    public static final String DD_OFFLINE_META_TABLE = "offlineDropdownMeta";
    /**
     * Each offline dropdown gets its own table, named prefix + accountId + "_" + dropdown _id.
     * dropOfflineDdTables writes the same prefix literally.
     */
    private static final String DD_OFFLINE_TABLE_PREFIX = "offlineDD_";
    private static final String DROPDOWN_META_DD = "dd";

    private static final String ACCOUNTS_TABLE = "UserAccounts";
    private static final String APP_METADATA_TABLE = "AppMetaData";
    private static final String KURVZ_PRODUCTS_TABLE = "kurvz_Products";
    private static final String DRAFTED_REPORTS_TABLE = "DraftedReportsData";
    private static final String DRAFTED_COMMENTS_TABLE = "DraftedComments";
    private static final String NOTIFICATIONS_TABLE = "Notifications";
    private static final String OFFLINE_DATA_TABLE = "OfflineData";

    private static AppDatabase instance;
    private Context context;

    /**
     * Null is allowed, and a failing close is logged instead of thrown.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, not the caller's, so the single shared helper does
            // not hold on to an Activity.
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private String dropTableSql(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    private HashMap<String, String> buildReportMap(JSONObject report, String appId, String status) {
        String modifiedOn = DateUtils2.formatDefault(Calendar.getInstance().getTime());
        // This changes the caller's JSONObject: it gets a fresh modified_on, and possibly a
        // temporary_report_id below.
        CalronoHelper.putSafe(report, "modified_on", modifiedOn);

        HashMap<String, String> reportMap = new HashMap<String, String>();

        String id;
        // The report is only given a new UUID, written back as temporary_report_id, when it has
        // neither id. Otherwise _id takes precedence whenever that key exists, even if
        // temporary_report_id is also set.
        if (report.optString("_id").equals("") && report.optString("temporary_report_id").equals("")) {
            id = UUID.randomUUID().toString();
            CalronoHelper.putSafe(report, "temporary_report_id", id);
        } else {
            id = report.has("_id") ? report.optString("_id") : report.optString("temporary_report_id");
        }

        reportMap.put("id", id);
        reportMap.put("appId", appId);
        reportMap.put("report", report.toString());
        reportMap.put("status", status);
        // Stored as yyyy-MM-dd HH:mm:ss, so comparing the text orders rows by time, which the
        // dd-MM-yyyy form in the report does not.
        reportMap.put("modified_on", CalronoHelper.reformatDateStr(modifiedOn,
                "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
        return reportMap;
    }

    private void deleteOfflineDdRows(JSONObject dropdown, JSONArray dataArray, String accountId, SQLiteDatabase database) {
        String tableName = DD_OFFLINE_TABLE_PREFIX + accountId + "_"
                + dropdown.optString("_id");

        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    JSONObject dataJson = dataArray.optJSONObject(i);
                    String[] whereArgs = new String[]{dataJson.optString("_id"),
                            dataJson.optString("temporary_report_id")};

                    // A row matches by either its server _id or its temporary_report_id, so drafts
                    // saved before sync are removed too. A failing entry is logged and the loop
                    // goes on. A null array does nothing.
                    int deletedCount = database.delete(tableName, "id=? OR id=?", whereArgs);
                    Log.v("delLog", String.valueOf(deletedCount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private ContentValues buildEntryValues(JSONObject json, String accountId, String dateStr) {
        ContentValues values = new ContentValues();
        values.put("_id", json.optString("_id"));
        values.put("data", json.toString());
        // An empty dateStr leaves the date column out of the values. dateStr must not be null.
        if (!dateStr.equals("")) {
            values.put("date", dateStr);
        }
        values.put("type", json.optString("type"));
        values.put("accountId", accountId);
        return values;
    }

    private HashMap<String, String> buildIdDataMap(JSONObject json) {
        HashMap<String, String> reportMap = new HashMap<>();
        reportMap.put("_id", json.optString("_id"));
        reportMap.put("data", json.toString());
        return reportMap;
    }

    private String formatDisplayDate(String dateStr) {
        try {
            if (dateStr != null && !dateStr.trim().equals("")) {
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                Date date = inputFormat.parse(dateStr);
                // Locale.US keeps month names and AM/PM in English, so 14:05:00 is shown as "-
                // 02:05 PM". Blank or null input gives the not_avail string, and unparsable input
                // is returned unchanged.
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy - hh:mm a", Locale.US);
                return outputFormat.format(date);
            } else {
                return context.getString(R.string.not_avail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return dateStr;
        }
    }

    // Re-creates every check-in row with a fresh random _id.
    private void resetCheckinTable(SQLiteDatabase database) {
        JSONArray rows = new JSONArray();
        Cursor cursor = database.query(CHECKIN_TABLE, null, null, null, null, null, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    JSONObject json = new JSONObject();
                    CalronoHelper.putSafe(json, "_id", UUID.randomUUID().toString());
                    CalronoHelper.putSafe(json, "data", cursor.getString(cursor.getColumnIndex("data")));
                    CalronoHelper.putSafe(json, "date", cursor.getString(cursor.getColumnIndex("date")));
                    CalronoHelper.putSafe(json, "type", cursor.getString(cursor.getColumnIndex("type")));
                    CalronoHelper.putSafe(json, "userId", cursor.getString(cursor.getColumnIndex("userId")));
                    CalronoHelper.putSafe(json, "accountId", cursor.getString(cursor.getColumnIndex("accountId")));
                    CalronoHelper.putSafe(json, "synced", cursor.getInt(cursor.getColumnIndex("synced")));
                    rows.put(json);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Rows are copied into memory and the cursor is closed before the delete; deleting first
        // would leave nothing to copy. An empty table is left untouched.
        if (rows.length() > 0) {
            try {
                database.delete(CHECKIN_TABLE, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < rows.length(); i++) {
                ContentValues values = new ContentValues();
                JSONObject json = rows.optJSONObject(i);
                values.put("_id", json.optString("_id"));
                values.put("data", json.optString("data"));
                values.put("type", json.optString("type"));
                values.put("date", json.optString("date"));
                values.put("userId", json.optString("userId"));
                values.put("accountId", json.optString("accountId"));
                values.put("synced", json.optInt("synced"));

                try {
                    // A failed insert is logged and skipped, and that row stays deleted.
                    database.insert(CHECKIN_TABLE, null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void insertProducts(ArrayList<HashMap<String, String>> dataList) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            // There is no transaction: the first failing row ends the batch, and the rows before
            // it stay inserted.
            for (HashMap<String, String> data : dataList) {
                ContentValues values = new ContentValues();
                values.put("_id", data.get("_id"));
                values.put("product", data.get("product"));
                values.put("value1", data.get("value1"));
                values.put("value2", data.get("value2"));
                values.put("value3", data.get("value3"));
                values.put("value4", data.get("value4"));
                values.put("main_value", data.get("main_value"));

                database.insertOrThrow(KURVZ_PRODUCTS_TABLE, null, values);
            }
        } catch (Exception e) {
            Log.e("calrono", e.toString());
            e.printStackTrace();
        }
    }

    private JSONObject cursorToJsonObject(Cursor cursor) {
        JSONObject json = new JSONObject();
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position: 1 is the key, 2 the value or timestamp, 4 the
                    // extra value. A non-numeric battery value throws, which ends the walk with
                    // the keys gathered so far.
                    if (cursor.getString(1).equals("battery_percentage")) {
                        JSONObject additionalData = CalronoHelper.buildJson(cursor.getString(1),
                                Integer.valueOf(cursor.getString(4)), "timestamp", cursor.getString(2));
                        CalronoHelper.putSafe(json, cursor.getString(1), additionalData);
                    } else if (cursor.getString(1).equals("mock_location")) {
                        JSONObject mockData = CalronoHelper.buildJson(cursor.getString(1),
                                String.valueOf(cursor.getString(4)), "timestamp", cursor.getString(2));
                        CalronoHelper.putSafe(json, cursor.getString(1), mockData);
                    } else {
                        CalronoHelper.putSafe(json, cursor.getString(1), cursor.getString(2));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL(dropTableSql("AppRecord"));
        db.execSQL(dropTableSql("CacheList"));
        db.execSQL(dropTableSql("offlineReadUnread"));
        db.execSQL(dropTableSql(OFFLINE_DATA_TABLE));
        db.execSQL(dropTableSql("PushRegId"));
        db.execSQL(dropTableSql("UpdateManager"));
        db.execSQL(dropTableSql("userTbl"));
        db.execSQL(dropTableSql("CreateAccess"));
        db.execSQL(dropTableSql("OfflineReports"));
        db.execSQL(dropTableSql("CachedReports"));
        db.execSQL(dropTableSql("BugReports"));
        db.execSQL(dropTableSql("pushedCachedFeeds"));
        db.execSQL(dropTableSql("CachedFeeds"));
        db.execSQL(dropTableSql("UserLeaveInbox"));
        db.execSQL(dropTableSql("ManagerLeaveInbox"));
        db.execSQL(dropTableSql("FeedSno"));
        db.execSQL(dropTableSql(DRAFTED_REPORTS_TABLE));
        db.execSQL(dropTableSql("AttndPendingActions"));
        db.execSQL(dropTableSql("AttndMonthlyLatestAction"));
        db.execSQL(dropTableSql("AttndHistoryCache"));
        db.execSQL(dropTableSql("rmbOfflineReports"));
        db.execSQL(dropTableSql("rmbManagerOfflineReports"));
        db.execSQL(dropTableSql("TripMeterInbox"));
        db.execSQL(dropTableSql(DRAFTED_COMMENTS_TABLE));
        db.execSQL(dropTableSql("DDoffline"));
        db.execSQL(dropTableSql("DDofflineList"));
        db.execSQL(dropTableSql(NOTIFICATIONS_TABLE));
        db.execSQL(dropTableSql("Users"));
        db.execSQL(dropTableSql(OFFLINE_REPORTS_TABLE));
        db.execSQL(dropTableSql("channel"));
        db.execSQL(dropTableSql("groups"));
        db.execSQL(dropTableSql(APP_METADATA_TABLE));
        db.execSQL(dropTableSql(ACCOUNTS_TABLE));
        db.execSQL(dropTableSql("MsgsInboxCache"));
        db.execSQL(dropTableSql("CachedConversationMsgs"));
        db.execSQL(dropTableSql("PendingConversationsMsgs"));
        db.execSQL(dropTableSql("DraftedMessages"));
        db.execSQL(dropTableSql("NotificationCount"));
        db.execSQL(dropTableSql("LeaveBalance"));
        db.execSQL(dropTableSql("AppReports"));
        db.execSQL(dropTableSql("AttendanceActions"));
        db.execSQL(dropTableSql("OfflineDD"));
        db.execSQL(dropTableSql("FeedComments"));
        db.execSQL(dropTableSql("GlobalSearch"));
        db.execSQL(dropTableSql("offlineNotifications"));
        db.execSQL(dropTableSql("continuousTrackingOffline"));
        db.execSQL(dropTableSql("tripMeterV2Tbl"));
        db.execSQL(dropTableSql("tripMeterExtraData"));
        db.execSQL(dropTableSql("tripMeterRawData"));
        db.execSQL(dropTableSql("geofences"));
        db.execSQL(dropTableSql("visits"));
        db.execSQL(dropTableSql("UsersOnLeave"));
        db.execSQL(dropTableSql("TopLeaveTakers"));
        db.execSQL(dropTableSql("LeaveLanding"));
        db.execSQL(dropTableSql("TeamMembers"));
        db.execSQL(dropTableSql("OrganizationMembers"));
        db.execSQL(dropTableSql(KURVZ_PRODUCTS_TABLE));
        db.execSQL(dropTableSql(CHECKIN_TABLE));
        db.execSQL(dropTableSql(CLAIMS_TABLE));
        // The per-dropdown offlineDD_ tables are not in this list. Their names live only in
        // offlineDropdownMeta, so dropOfflineDdTables has to run before this drop if they are to
        // go too.
        db.execSQL(dropTableSql("offlineDropdownMeta"));
    }

    private void updateAttendanceActions(Cursor cursor, SQLiteDatabase db) {
        JSONArray actions = CalronoHelper.cursorToJsonArray(cursor);
        for (int i = 0; i < actions.length(); i++) {
            JSONObject actionJson = actions.optJSONObject(i);
            JSONObject actionReport = CalronoHelper.parseJson(actionJson.optString("actionReport"));

            Date actionTime = CalronoHelper.parseDate(actionReport.optString("action_time"),
                    "dd-MM-yyyy HH:mm:ss.SSS");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(actionTime);

            // action_time is read with millisecond precision and written back as epoch millis, so
            // the stored report no longer holds the text form.
            CalronoHelper.putSafe(actionReport, "action_time", calendar.getTimeInMillis());

            // The first action marks the month the user joined.
            if (actionReport.optInt("action_sequence") == 1) {
                try {
                    JSONObject data = new JSONObject();
                    // Calendar.MONTH counts from 0, so March is stored as 3 here.
                    // buildAttendanceValues keeps actionMonth 0-based (March is 2), so the two
                    // must not be compared directly.
                    data.put("month", (calendar.get(Calendar.MONTH) + 1));
                    data.put("year", calendar.get(Calendar.YEAR));
                    Attnd.s(context, "user_joining_month",
                            data.toString(), actionJson.optString("accountId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ContentValues values = buildAttendanceValues(actionReport, calendar, actionJson.optString("accountId"), true);
            // Rows are matched only by actionCounter equal to the action's action_sequence. Zero
            // updated rows is only logged.
            int updated = db.update("AttndPendingActions", values, "actionCounter=?",
                    new String[]{actionReport.optString("action_sequence")});
            Log.d("calrono", "Updates rows -- " + updated);
        }
    }

    private JSONArray loadDropdownMeta() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select " + DROPDOWN_META_DD + " from " + DD_OFFLINE_META_TABLE, null);
        JSONArray dropdowns = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                // Each row's dd column holds one dropdown as JSON text. No rows gives an empty
                // array, never null.
                dropdowns.put(CalronoHelper.parseJson(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        return dropdowns;
    }

    private void updateProducts(ArrayList<HashMap<String, String>> dataList) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            // A product whose _id has no row is not inserted; the update just changes nothing. The
            // first exception ends the batch, and earlier updates stay.
            for (HashMap<String, String> data : dataList) {
                ContentValues values = new ContentValues();
                values.put("product", data.get("product"));
                values.put("value1", data.get("value1"));
                values.put("value2", data.get("value2"));
                values.put("value3", data.get("value3"));
                values.put("value4", data.get("value4"));
                values.put("main_value", data.get("main_value"));

                database.update(KURVZ_PRODUCTS_TABLE, values, "_id= ?", new String[]{data.get("_id")});
            }
        } catch (Exception e) {
            Log.e("calrono", e.toString());
            e.printStackTrace();
        }
    }

    private void registerPushTokens() {
        JSONArray accountsArray = CacheStore.readJsonArray(context, "accountDetails");
        // Copies each cached account's mtoken from its cached user details into MtokenStore.
        for (int i = 0; i < accountsArray.length(); i++) {
            JSONObject accountObj = accountsArray.optJSONObject(i);
            String accountId = accountObj.optString("accountId");
            JSONObject userDetails = CacheStore.readJsonObject(context, "userDetails_" + accountId);
            MtokenStore.saveMtoken(context, accountId, userDetails.optString("mtoken"));
        }
    }

    private boolean hasNotificationCount(SQLiteDatabase db, String accountId) {
        boolean exists = false;
        Cursor cursor = null;
        String sql = "SELECT count FROM NotificationCount WHERE accountId=?;";
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(accountId)});
            // True whenever a row exists for the account, whatever its count value. A query error
            // counts as no row.
            if (cursor.moveToFirst()) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return exists;
    }

    private void deleteAccountRows(String tableName, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Only accountId is bound. tableName goes into the SQL text as given, and errors are
            // logged and swallowed.
            db.execSQL("DELETE FROM " + tableName + " WHERE accountId=?;",
                    new Object[]{String.valueOf(accountId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ContentValues buildActionValues(JSONObject action, String accountId, boolean synced) {
        ContentValues values = new ContentValues();
        values.put("actionSequence", Integer.valueOf(action.optInt("action_sequence")));
        values.put("actionReport", action.toString());
        values.put("actionDate", CalronoHelper.toActionDate(action.optString("action_time")));
        values.put("accountId", accountId);
        values.put("action", action.optString("action"));
        // synced is stored as 1 or 0.
        values.put("synced", Integer.valueOf(synced ? 1 : 0));
        return values;
    }

    private ContentValues buildHistoryValues(JSONObject history, String accountId, String userId,
                                             String historyDate, int viewType) {
        ContentValues values = new ContentValues();
        values.put("historyData", history.toString());
        values.put("viewType", Integer.valueOf(viewType));
        values.put("historyDate", historyDate);
        values.put("accountId", accountId);
        values.put("user_id", userId);
        return values;
    }

    // Keeps only the saved reports of the leaf nodes listed in the tree.
    private JSONObject extractSavedReports(JSONObject source, JSONObject tree) {
        // Returns null when the source has no savedReports. Leaf nodes without reports are left
        // out, not stored as empty. The tree must then hold a leafNodes array.
        JSONObject savedReports = source.optJSONObject("savedReports");
        JSONObject result;
        if (savedReports != null) {
            result = new JSONObject();
            JSONArray leafNodes = tree.optJSONArray("leafNodes");
            for (int i = 0; i < leafNodes.length(); i++) {
                JSONArray reports = savedReports.optJSONArray(leafNodes.optString(i));
                if (reports != null) {
                    CalronoHelper.putSafe(result, leafNodes.optString(i), reports);
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    private ContentValues buildAttendanceValues(JSONObject action, Calendar calendar, String accountId,
                                                boolean includeFlags) {
        ContentValues values = new ContentValues();
        values.put("actionReport", action.toString());
        values.put("actionCounter", action.optString("action_sequence"));
        values.put("action", action.optString("action"));
        values.put("actionDay", Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        values.put("actionMonth", Integer.valueOf(calendar.get(Calendar.MONTH)));
        values.put("actionYear", Integer.valueOf(calendar.get(Calendar.YEAR)));
        values.put("accountId", accountId);
        // With includeFlags false the flag columns are left out, so an update keeps their current
        // values.
        if (includeFlags) {
            values.put("locationFlag", Integer.valueOf(action.optInt("location_flag")));
            values.put("serverFlag", Integer.valueOf(action.optInt("server_flag")));
            values.put("sessionFlag", Integer.valueOf(action.optInt("session_flag")));
        }
        return values;
    }

    /**
     * Per-dropdown table names are rebuilt from the meta rows, so the meta table must be cleared
     * only after the drops. All of this runs in one transaction. With no meta rows nothing is run,
     * not even the DELETE.
     */
    public void dropOfflineDdTables() {
        SQLiteDatabase db = getWritableDatabase();
        JSONArray dropdowns = loadDropdownMeta();
        if (dropdowns != null && dropdowns.length() > 0) {
            db.beginTransaction();
            for (int i = 0; i < dropdowns.length(); i++) {
                JSONObject dropdown = dropdowns.optJSONObject(i);
                // This name must stay the same as the one built in deleteOfflineDdRows, or rows
                // and tables go out of reach.
                String tableName = "offlineDD_" + dropdown.optString("accountId")
                        + "_" + dropdown.optString("_id");
                db.execSQL("DROP TABLE IF EXISTS '" + tableName + "';");
            }
            db.execSQL("DELETE FROM '" + DD_OFFLINE_META_TABLE + "';");
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public JSONObject getClaim(String accountId, String claimId) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + CLAIMS_TABLE + " WHERE accountId = ? and _id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId), String.valueOf(claimId)});
        JSONObject claim = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Only the first matching row is used, and its status column is added to the
                    // report as sync_status. Null means no claim was found.
                    String reportStr = cursor.getString(cursor.getColumnIndex("report"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    claim = CalronoHelper.parseJson(reportStr);
                    CalronoHelper.putSafe(claim, "sync_status", status);
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return claim;
    }

    public JSONArray getAppDropdowns(String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        // Only app-type dropdowns whose app_code is customers or contacts are returned, for this
        // account only.
        Cursor cursor = db.rawQuery("select " + DROPDOWN_META_DD + " from "
                + DD_OFFLINE_META_TABLE + " where accountId=? "
                + "AND type = 'app' AND (app_code ='customers' OR app_code ='contacts')",
                new String[]{String.valueOf(accountId)});
        JSONArray dropdowns = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                dropdowns.put(CalronoHelper.parseJson(cursor.getString(0)));
            } while (cursor.moveToNext());
        }

        return dropdowns;
    }

    public JSONArray cursorToLeaveJson(String tableName, Cursor cursor) {
        JSONArray result = new JSONArray();
        try {
            // The cursor must already sit on its first row, since the loop reads before it moves.
            // An empty or unpositioned cursor throws on the first read, which is caught, so the
            // result is an empty array.
            do {
                JSONObject json = new JSONObject();
                json.put("_id", cursor.getString(0));
                json.put("status", cursor.getString(1));
                json.put("leave_reason", cursor.getString(2));
                json.put("user_id", cursor.getString(3));
                json.put("name", cursor.getString(4));
                json.put("applied_on", cursor.getString(5));

                // Column 17 means different things per table: is_reportee here (with 18 as
                // last_updated_on), but last_updated_on for UserLeaveInbox. Adding a column before
                // 17 shifts both layouts.
                if (tableName.equals("ManagerLeaveInbox")) {
                    json.put("is_reportee", cursor.getString(17));
                    json.put("last_updated_on", cursor.getString(18));
                }

                JSONObject appliedTo = new JSONObject();
                appliedTo.put("date", cursor.getString(7));
                appliedTo.put("half", cursor.getString(8));
                json.put("applied_to", appliedTo);

                JSONObject appliedFrom = new JSONObject();
                appliedFrom.put("date", cursor.getString(9));
                appliedFrom.put("half", cursor.getString(10));
                json.put("applied_from", appliedFrom);

                JSONObject typeObj = new JSONObject();
                typeObj.put("type", cursor.getString(6));
                typeObj.put("_id", cursor.getString(11));
                json.put("type", typeObj);

                json.put("duration", cursor.getString(12));

                if (tableName.equals("UserLeaveInbox")) {
                    json.put("last_updated_on", cursor.getString(17));
                }

                // The thumbnail key is only set for a non-empty value, so callers see it missing
                // rather than blank.
                if (cursor.getString(13) != null && !cursor.getString(13).equalsIgnoreCase("")) {
                    json.put("profile_pic_thumbnail", cursor.getString(13));
                }

                json.put("version", cursor.getString(14));
                json.put("reject_reason", cursor.getString(15));

                // Column 16 (compensatory dates) is optional and only read when the cursor has it
                // and it is not null.
                if (cursor.getColumnCount() > 16 && cursor.getString(16) != null) {
                    json.put("compensatory_dates", CalronoHelper.parseJsonArray(cursor.getString(16)));
                }

                result.put(json);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    public void saveReportAsync(JSONObject report, String accountId, String status, boolean persistToCache) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // When persistToCache is false the report is merged with the given status. When it
                // is true the status argument is ignored and "online" is used. The write runs on
                // the shared pool, so this returns before it finishes, and concurrent calls have
                // no set order.
                if (!persistToCache) {
                    JSONArray reports = new JSONArray();
                    reports.put(report);
                    mergeReports(reports, accountId, status);
                } else {
                    updateReportStatus(report, "online");
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
