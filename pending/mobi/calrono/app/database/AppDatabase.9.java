package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.sync.SyncDiffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the app's SQLite store. Most reads here scope rows by accountId and return an empty or
 * default result when a query fails, after printing the error.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private Context context;

    public int countContinuousTracking(String _accId) {
        // A null account falls back to the cached current account.
        if (_accId == null) {
            _accId = CacheStore.getString(context, "currentAccountId");
        }

        int count = 0;
        // count(data) skips rows whose data is null, so this is the number of rows that carry
        // data.
        String qry = "select count(data) from continuousTrackingOffline where accountId=?";
        SQLiteDatabase db = getWritableDatabase();
        // String.valueOf turns a null id into the text "null", so the query binds that text
        // instead of a null argument.
        Cursor cur = db.rawQuery(qry, new String[]{String.valueOf(_accId)});

        try {
            if (cur.moveToFirst()) {
                count = cur.getInt(0);
            } else {
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cur.close();
        }

        return count;
    }

    public JSONObject findAppMetaData(String appCode, Context context, String accountId) {
        String qry = "SELECT metaData FROM appMetaData WHERE accountId=?;";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = null;

        try {
            cur = db.rawQuery(qry, new String[]{String.valueOf(accountId)});
            //Get appMetaData
            if (cur.moveToFirst()) {
                do {
                    String appMetaData = cur.getString(0);
                    JSONObject appMetaJO = CalronoHelper.parseJson(appMetaData);
                    // The first row whose app_code matches wins; null is returned when none match
                    // or when reading fails.
                    if (appMetaJO.optString("app_code").equals(appCode)) {
                        return appMetaJO;
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cur);
        }
        return null;
    }

    public boolean hasUserLeaveInbox() {
        boolean hasLeaveInbox = false;
        // No accountId filter: any row from any account makes this true.
        String q = "Select * from UserLeaveInbox";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(q, null);
        try {
            hasLeaveInbox = cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return hasLeaveInbox;
    }

    public void updateOfflineReport(final JSONObject report, final int status) {
        // Runs on AsyncTask's default serial executor, so queued report updates apply one after
        // another; the caller gets no result and failures are only printed.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                SQLiteDatabase db = getWritableDatabase();
                try {
                    ContentValues values = new ContentValues();
                    values.put("reportData", report.toString());
                    values.put("status", status);
                    // Rows are matched on reportID against the report's _id; the returned row
                    // count is only logged.
                    int id = db.update("rmbManagerOfflineReports", values, "reportID=?", new String[]{report.optString("_id")});
                    Log.v("count", id + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public void syncAppMetaData(Context instance) {
        try {
            // Uses the thread pool executor, so this sync can run alongside tasks queued with
            // plain execute().
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    SQLiteDatabase db = getWritableDatabase();
                    String q = "select metaData,accountId from appMetaData";
                    Cursor cursor = null;
                    try {
                        // The catch sits outside the loop, so an exception on one account's
                        // metadata stops the accounts after it.
                        cursor = db.rawQuery(q, null);
                        if (cursor.moveToFirst()) {
                            do {
                                String accountId = cursor.getString(1);
                                String appMetaData = cursor.getString(0);
                                //Add dropDowns
                                JSONObject dropDowns = CalronoHelper.parseJson(appMetaData);
                                SyncDiffer sd = new SyncDiffer(null, dropDowns);
                                List<JSONObject> list = sd.tagFieldsWithAccount(accountId);
                                // Dropdown metas are saved before insertAll is called with the
                                // same tagged list.
                                saveOfflineDropdownMetas(list, accountId);
                                insertAll(list, accountId);
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        closeCursor(cursor);
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteOfflineDropdown(JSONObject d, String accountId) {
        try {
            // The table name follows the same offlineDD_<accountId>_<id> pattern that
            // createMissingOfflineDropdowns checks.
            String table = "offlineDD_" + accountId + "_" + d.optString("_id");
            SQLiteDatabase db = this.getWritableDatabase();
            // A null where clause deletes every row but keeps the table; an error such as a
            // missing table is only printed.
            db.delete(table, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> getLeaveDates() {
        List<String> leaveDates = new ArrayList<>();
        String qry = "select from_date, to_date from UserLeaveInbox where accountId=?"
                + " and (status='approved' OR status='pending' OR status='approved-canceled')";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(qry, new String[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});
        try {
            if (cursor.moveToFirst()) {
                do {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                    // Rows without a from_date are skipped. Overlapping leaves produce repeated
                    // dates, since nothing removes duplicates.
                    if (cursor.getString(0) != null) {
                        calendar.setTime(sdf.parse(cursor.getString(0)));
                        // Both ends are inclusive: a row running from day 1 to day 3 of a month
                        // adds days 1, 2 and 3. When to_date is not after from_date the loop adds
                        // nothing and only to_date is added below.
                        while (calendar.getTime().before(sdf.parse((cursor.getString(1))))) {
                            leaveDates.add(sdf.format(calendar.getTime()));
                            calendar.add(Calendar.DATE, 1);
                        }
                        calendar.setTime(sdf.parse((cursor.getString(1))));
                        leaveDates.add(sdf.format(calendar.getTime()));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return leaveDates;
    }

    public JSONArray getLeaveInbox(String inboxType) {
        JSONArray inbox = new JSONArray();
        String q;
        // Only the manager inbox selects is_reportee, as column 18; the indices read below depend
        // on this exact column order in both queries.
        if (inboxType.equals("ManagerLeaveInbox")) {
            q = "SELECT _id, status, leave_reason, user_id, name, applied_on, type, to_date, to_session, from_date, " +
                    "from_session,typeId,duration,profile_pic,version,reject_reason,compensatory_dates,last_updated_on, is_reportee from "
                    + inboxType + " WHERE accountId=?;";
        } else {
            q = "SELECT _id, status, leave_reason, user_id, name, applied_on, type, to_date, to_session, from_date, " +
                    "from_session,typeId,duration,profile_pic,version,reject_reason,compensatory_dates, last_updated_on from "
                    + inboxType + " WHERE accountId=?;";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            // The inbox is always read for the cached current account, not for a passed-in one.
            cursor = db.rawQuery(q, new String[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            if (cursor.moveToFirst()) {
                do {
                    JSONObject leave = new JSONObject();
                    leave.put("_id", cursor.getString(0));
                    leave.put("status", cursor.getString(1));
                    leave.put("leave_reason", cursor.getString(2));

                    leave.put("user_id", cursor.getString(3));
                    leave.put("name", cursor.getString(4));
                    leave.put("applied_on", cursor.getString(5));

                    leave.put("duration", cursor.getString(12));
                    JSONObject to = new JSONObject();
                    to.put("date", cursor.getString(7));
                    to.put("half", cursor.getString(8));
                    leave.put("applied_to", to);

                    JSONObject from = new JSONObject();
                    from.put("date", cursor.getString(9));
                    from.put("half", cursor.getString(10));
                    leave.put("applied_from", from);

                    JSONObject type = new JSONObject();
                    type.put("type", cursor.getString(6));
                    type.put("_id", cursor.getString(11));
                    leave.put("type", type);

                    leave.put("last_updated_on", cursor.getString(17));

                    // The thumbnail key is left out entirely when the stored value is null or
                    // empty.
                    if (cursor.getString(13) != null && !cursor.getString(13).equals("")) {
                        leave.put("profile_pic_thumbnail", cursor.getString(13));
                    }

                    // A null or non-numeric version throws here, which ends the whole scan; the
                    // caller still gets the leaves built before that row.
                    leave.put("version", Integer.parseInt(cursor.getString(14)));
                    leave.put("reject_reason", cursor.getString(15));

                    if (cursor.getString(16) != null) {
                        leave.put("compensatory_dates", CalronoHelper.parseJsonArray(cursor.getString(16)));
                    }

                    if (inboxType.equals("ManagerLeaveInbox")) {
                        if (cursor.getString(18) != null) {
                            leave.put("is_reportee", cursor.getString(18));
                        }
                    }
                    inbox.put(leave);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return inbox;
    }

    public boolean isAttendanceActive(final String accountId) {
        String q1 = "select max(actionSequence) from AttendancePendingActions where accountId = ?";
        // Finds the row with the highest actionSequence for the account; the account id is bound
        // twice, once for each placeholder.
        String q = "select action from AttendancePendingActions where actionSequence = (" + q1 + ") AND accountId = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(q, new String[]{String.valueOf(accountId), String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                String action = cursor.getString(0);
                // Login, resume and pause count as active; any other last action, no rows or an
                // error gives false.
                if ("login".equals(action) || "resume".equals(action) || "pause".equals(action))
                    return true;
                else
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public void updateMonitors(String appId, String _accountId, String monitors) {
        // A null account falls back to the cached current account, as in countContinuousTracking.
        if (_accountId == null) {
            _accountId = CacheStore.getString(context, "currentAccountId");
        }

        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("monitors", monitors);
            String whereClause = "appId=? and accountId=?";
            String[] whereArgs = new String[]{appId, _accountId};

            // Only updates: when no row exists for this app and account, nothing is written.
            db.update("monitors", values, whereClause, whereArgs);
        } catch (Exception e) {
            Log.e("calrono", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install builds the full schema here, and onUpgrade does not run for it.
        createAllTables(db);
    }

    // Cases fall through, so every migration after the old version runs in order.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null)
            db = getWritableDatabase();
        switch (oldVersion) {
            case 5:
                db.execSQL("DROP TABLE IF EXISTS " + "MsgsInboxCache" + ";");
                db.execSQL("DROP TABLE IF EXISTS " + "CachedConversationMsgs" + ";");
                db.execSQL("DROP TABLE IF EXISTS " + "PendingConversationsMsgs" + ";");
                db.execSQL("CREATE TABLE if not exists " + "MsgsInboxCache" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "conversaton_id Text, " +
                        "inbox_item Text " + ", accountId TEXT)");

                db.execSQL("CREATE TABLE if not exists " + "CachedConversationMsgs" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "conversaton_id Text, " +
                        "conversation Text " + ", accountId TEXT)");

                db.execSQL("CREATE TABLE if not exists " + "PendingConversationsMsgs" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "temp_id Text, " +
                        "pending_msg Text " + ", accountId TEXT)");
            case 6:
                db.execSQL("delete from " + "Users");
            case 7:
                db.execSQL("CREATE TABLE if not exists " + "NotificationCount" + " (" +
                        "count INTEGER " + ", accountId TEXT)");
            case 8:
                db.execSQL("CREATE TABLE if not exists " +
                        "TripMeterInbox" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "trip_item Text, " +
                        "trip_id Text, " +
                        "trip_close_flag INTEGER DEFAULT 0 " + ", accountId TEXT)");
            case 9:
                db.execSQL("CREATE TABLE if not exists " + "LeaveBalance" + " (" +
                        "data Text " + ", accountId TEXT)");
            case 10:
                db.execSQL("CREATE TABLE if not exists " + "AppReports" + " (" +
                        "id Text PRIMARY KEY, " +
                        "appId Text, " +
                        "report Text, " +
                        "createdAt DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                        "status Text, " +
                        "modified_on DATETIME, " +
                        "accountId TEXT)");
            case 11:
                db.execSQL("CREATE TABLE " + "DraftedMessages" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "conversationID Text, " +
                        "message Text " + ", accountId TEXT)");
            case 12:
                db.execSQL("ALTER TABLE AppRecord ADD COLUMN access TEXT");
            // This case drops and recreates every table and reloads the user, and because of
            // fall-through every later case still runs against the fresh tables; a failure here is
            // only logged and the remaining cases continue.
            case 13:
                try {
                    Log.w("calrono", "Calling onUpgrade START");
                    dropAllTables(db);
                    createAllTables(db);
                    CalronoHelper.loadUserAndSync(context, false);
                    Log.w("calrono", "Calling onUpgrade END");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("calrono", "Error while upgrading: ->" + e.getMessage());
                }
            case 14:
                db.execSQL("ALTER TABLE " + "Contacts" + " RENAME TO " + "Contacts_temp");
                db.execSQL("INSERT INTO " + "Contacts" + " SELECT * FROM " + "Contacts_temp");
                db.execSQL("DROP TABLE " + "Contacts_temp");

                // AppReports is rebuilt through a temp table: renamed, created again, rows copied
                // across, temp dropped, then modified_on added as the last column.
                db.execSQL("ALTER TABLE " + "AppReports" + " RENAME TO " + "AppReports_temp");
                db.execSQL("CREATE TABLE if not exists " + "AppReports" + " (" +
                        "id Text PRIMARY KEY, " +
                        "appId Text, " +
                        "report Text, " +
                        "createdAt DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                        "status Text, " +
                        "accountId TEXT)");
                db.execSQL("INSERT INTO " + "AppReports" + " SELECT * FROM " + "AppReports_temp");
                db.execSQL("DROP TABLE " + "AppReports_temp");
                db.execSQL("ALTER table AppReports ADD modified_on DATETIME");
                // One row per app and account; updateMonitors relies on this pair to find the row
                // it changes.
                db.execSQL("CREATE TABLE if not exists " + "monitors" + " (" +
                        "appId TEXT, " +
                        "accountId TEXT, " +
                        "monitors TEXT, " +
                        "PRIMARY KEY (appId, accountId))");

            case 15:
                db.execSQL("ALTER table " + "TripMeterInbox" + " ADD date DATETIME ");
            case 16:
                db.execSQL("CREATE TABLE if not exists " + "continuousTrackingOffline" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "_id TEXT UNIQUE, " +
                        "data TEXT" + ", accountId TEXT)");
            case 17:
                db.execSQL("CREATE TABLE if not exists " + "tripMeterV2Tbl" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "_id TEXT, " +
                        "data TEXT, " +
                        "date DATETIME, " +
                        "type TEXT" + ", accountId TEXT)");
            case 18:
                // Only the structure is rebuilt here: nothing is copied from the temp table before
                // it is dropped, so cached attendance history is discarded.
                db.execSQL("ALTER TABLE " + "AttndHistoryCache" + " RENAME TO " + "AttndHistoryCache_temp");
                // ON CONFLICT REPLACE means a second row with the same historyDate, user_id and
                // viewType overwrites the first instead of failing.
                db.execSQL("CREATE TABLE " + "AttndHistoryCache" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "historyDate Text, " +
                        "historyData Text, " +
                        "isUserBreakup INTEGER " + ", accountId TEXT, " +
                        "user_id TEXT, " +
                        "viewType TEXT, " +
                        "UNIQUE(historyDate, user_id, viewType) ON CONFLICT REPLACE)");
                db.execSQL("DROP TABLE " + "AttndHistoryCache_temp");
            case 19:
                // The cursor must stay open until updateAttendanceActions returns, which is why it
                // is closed only afterwards.
                Cursor cursor = db.rawQuery("SELECT * from AttndPendingActions WHERE actionYear = 1970", null);
                updateAttendanceActions(cursor, db);
                cursor.close();
            case 20:
                db.execSQL("DROP table if exists " + "tripMeterRawData");
                db.execSQL("CREATE TABLE if not exists " + "tripMeterRawData" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "latitude REAL, " +
                        "longitude REAL, " +
                        "accuracy REAL, " +
                        "activity TEXT, " +
                        "event TEXT, " +
                        "timestamp DATETIME, " +
                        "relevant INTEGER, " +
                        "interval REAL, " +
                        "speed REAL, " +
                        "distance REAL" + ", accountId TEXT)");
            case 21:
                db.execSQL("CREATE TABLE " + "AttendanceHistoryCache" + " (" +
                        "historyDate DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                        "historyData Text, " +
                        "viewType INTEGER " + ", accountId TEXT, " +
                        "user_id TEXT)");

                // The key is the pair of sequence and account, so each account keeps its own
                // action sequence; isAttendanceActive reads the highest sequence per account.
                db.execSQL("CREATE TABLE  IF NOT EXISTS " + "AttendancePendingActions" + " (" +
                        "actionSequence INTEGER , " +
                        "actionReport Text, " +
                        "action Text," +
                        "actionDate DATETIME DEFAULT CURRENT_TIMESTAMP," +
                        "synced INTEGER DEFAULT 0, " +
                        "accountId TEXT, " +
                        "PRIMARY KEY (actionSequence, accountId))");
                migrateAttndPendingActions(db);
            case 22:
                db.execSQL("ALTER table UserLeaveInbox ADD compensatory_dates TEXT ");
                db.execSQL("ALTER table ManagerLeaveInbox ADD compensatory_dates TEXT ");
            case 23:
                db.execSQL("CREATE TABLE if not exists " + "tripMeterExtraData" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "propertyName TEXT, " +
                        "propertyValue DATETIME" + ", accountId TEXT" + ", extraData TEXT)");
            case 24:
                // Case 23 already creates tripMeterExtraData with extraData, so upgrades starting
                // at 23 or earlier reach this line with the column present; the check keeps ALTER
                // from adding it a second time.
                if (!CalronoHelper.columnExists(db, "tripMeterExtraData", "extraData"))
                    db.execSQL("ALTER table tripMeterExtraData ADD extraData TEXT");
                db.execSQL("ALTER table BugReports ADD extra_info TEXT");
                db.execSQL("ALTER table BugReports ADD type TEXT");
            case 25:
                db.execSQL("CREATE TABLE if not exists " + "geofences" + " (" +
                        "_id TEXT UNIQUE, " +
                        "name TEXT, " +
                        "latitude REAL, " +
                        "longitude REAL, " +
                        "address TEXT, " +
                        "radius INTEGER" + ", accountId TEXT)");

                db.execSQL("CREATE TABLE if not exists " + "visits" + " (" +
                        "_id TEXT, " +
                        "geoLocation TEXT" + ", accountId TEXT)");
            case 26:
                db.execSQL("CREATE TABLE if not exists " + "LeaveLanding" + "(" +
                        "accountId TEXT, " +
                        "cards TEXT)");
                db.execSQL("CREATE TABLE if not exists " + "UsersOnLeave" + " (" +
                        "accountId TEXT, " +
                        "usersOnLeave TEXT)");
                db.execSQL("CREATE TABLE if not exists " + "TeamMembers" + " (" +
                        "accountId TEXT, " +
                        "teamMembers TEXT)");
                db.execSQL("CREATE TABLE if not exists " + "TopLeaveTakers" + "(" +
                        "accountId TEXT, " +
                        "topLeaveTakers TEXT)");
                registerPushTokens();
            case 27:
                db.execSQL("CREATE TABLE if not exists " + "CheckinTbl" + " (" +
                        "_id TEXT, " +
                        "data TEXT, " +
                        "date DATETIME, " +
                        "type TEXT, " +
                        "userId TEXT, " +
                        "accountId TEXT, " +
                        "synced INTEGER DEFAULT 0)");
            case 28:
                db.execSQL("CREATE TABLE if not exists " + "myDay" + " (" +
                        "accountId TEXT," +
                        "data TEXT)");
            case 29:
                // Runs on any upgrade from version 29 or below, so the push token is registered
                // again once after the upgrade.
                CalronoHelper.registerFcmToken(CalronoApplication.getInstance().getApplicationContext());
            case 30:
                String q = "CREATE TABLE if not EXISTS " + "kurvz_Products" + " ( " +
                        "_id TEXT PRIMARY KEY, " +
                        "product Text, " +
                        "main_value Text, " +
                        "value1 Text, " +
                        "value2 Text, " +
                        "value3 Text, " +
                        "value4 Text )";
                db.execSQL(q);
            case 31:
                db.execSQL("CREATE TABLE if not exists " + "Claims" + " (" +
                        "_id TEXT PRIMARY KEY, " +
                        "accountId TEXT, " +
                        "report TEXT, " +
                        "report_status TEXT, " +
                        "status INTEGER, " +
                        "modified_date DATETIME)");
                db.execSQL("ALTER table rmbManagerOfflineReports ADD status INTEGER DEFAULT 0");
                db.execSQL("CREATE TABLE if not exists " + "OrganizationMembers" + " (" +
                        "accountId TEXT, " +
                        "organizationMember TEXT)");
                db.execSQL("ALTER table ManagerLeaveInbox ADD COLUMN is_reportee TEXT");
                db.execSQL("ALTER table ManagerLeaveInbox ADD COLUMN last_updated_on TEXT");
                db.execSQL("ALTER table UserLeaveInbox ADD COLUMN last_updated_on TEXT");
                syncOfflineReports();
            case 32:
                db.execSQL("ALTER table " + "CheckinTbl" + " ADD synced INTEGER DEFAULT 0");
                resetCheckinTable(db);
            case 33:
                db.execSQL("CREATE TABLE if not exists " + "offlineDropdownMeta" + " (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "accountId TEXT, " +
                        "ddId TEXT, " +
                        "dd TEXT," +
                        "pagination TEXT," +
                        "app_code TEXT," +
                        "type TEXT," +
                        "syncedTime TEXT," +
                        "syncedStatus TEXT" +
                        ")");
                syncAppMetaData(context);
                CalronoHelper.syncAppsAsync(context);
            case 34:
                createMissingOfflineDropdowns(db);
            case 35:
                db.execSQL("ALTER table " + "offlineDropdownMeta" + " ADD COLUMN syncedTime TEXT");
                db.execSQL("ALTER table " + "offlineDropdownMeta" + " ADD COLUMN syncedStatus TEXT");
                CalronoHelper.syncAppsAsync(context);
            case 36:
                // myDay, created in case 28, is removed for every upgrade that reaches this case.
                db.execSQL("DROP table if exists " + "myDay");
        }
    }

    /**
     * Deletes the meta rows whose offlineDD_<accountId>_<ddId> table does not exist; no tables are
     * created.
     */
    public void createMissingOfflineDropdowns(SQLiteDatabase db) {
        try {
            String q = "select accountId,ddId from " + "offlineDropdownMeta";
            Cursor c = db.rawQuery(q, null);
            if (c.moveToFirst()) {
                do {
                    String accountId = c.getString(0);
                    String ddId = c.getString(1);
                    String tblName = "offlineDD" + "_" + accountId + "_" + ddId;
                    boolean tblExists = tableExists(tblName, db);
                    if (!tblExists) {
                        deleteOfflineDropdownMeta(ddId, accountId, db);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes rows with propertyValue less than or equal to the given value and returns how many
     * were removed.
     */
    public int deleteTripMeterExtraData(String lessThanEq) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("tripMeterExtraData", "propertyValue<=?", new String[]{lessThanEq});
    }
}
