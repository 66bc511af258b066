package mobi.calrono.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance_v2.AttndDB$ActionsTable;
import org.json.JSONObject;

public class AppDatabase extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onUpgrade when an installed database has a lower version. A schema
     * change reaches existing installs only if this number is raised.
     */
    private static final int DB_VERSION = 37;
    private static final String DB_NAME = "data.db";

    private static AppDatabase instance;
    /**
     * Column names come from AttndDB$ActionsTable. Because of "if not exists", renaming one there
     * changes only newly created tables.
     */
    private static final String createAttendanceActionsSql = "create table if not exists AttendanceActions (" + AttndDB$ActionsTable.SNO.getColumnName()
            + " INTEGER PRIMARY KEY, " + AttndDB$ActionsTable.ACTION.getColumnName() + " TEXT, "
            + AttndDB$ActionsTable.ACTION_COUNTER.getColumnName() + " INTEGER, " + AttndDB$ActionsTable.ACTION_DAY.getColumnName()
            + " INTEGER, " + AttndDB$ActionsTable.ACTION_MONTH.getColumnName() + " INTEGER, " + AttndDB$ActionsTable.ACTION_YEAR.getColumnName()
            + " INTEGER , accountId TEXT)";
    /**
     * Used for toasts and for reading the current account from CacheStore.
     */
    private Context context;

    /**
     * Private, so instances are made only inside this class.
     */
    private AppDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Rewrites "action_time" in place to dd-MM-yyyy HH:mm:ss.SSS. A Long is read as epoch
     * milliseconds and formatted in the device time zone. Any other value is parsed as text, so
     * "05-03-2020 10:15:30" becomes "05-03-2020 10:15:30.000".
     */
    private void normalizeActionTime(JSONObject object){
        Object actionTime = object.opt("action_time");
        // A missing key gives null from opt, and the object is then left untouched.
        if(actionTime != null){
            if (actionTime instanceof Long){
                CalronoHelper.putSafe(object,"action_time",new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").format(new Date((long) actionTime)));
            }else{
                try {
                    Date date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(actionTime.toString());
                    CalronoHelper.putSafe(object,"action_time",new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(context,"Error in standard date convertion",Toast.LENGTH_SHORT).show();
                    // Reached only when the seconds pattern fails. If this parse also fails, the
                    // field keeps its old value and the user sees two toasts.
                    try {
                        Date date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").parse(actionTime.toString());
                        CalronoHelper.putSafe(object,"action_time",new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").format(date));
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                        Toast.makeText(context,"Error in millisecond date convertion",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * A null message is stored as "" and every notification starts unread. type and accountId are
     * stored as given, null included.
     */
    private HashMap<String, String> buildNotificationMap(String type, String message, String accountId){
        if(message == null){
            message = "";
        }
        HashMap<String, String> map1 = new HashMap<>();
        map1.put("type", type);
        map1.put("message", message);
        map1.put("read", "false");
        map1.put("accountId", accountId);
        return map1;
    }

    /**
     * Keys match the columns of UserLeaveInbox and ManagerLeaveInbox. Absent optional fields
     * become "" or are left out of the map, never null.
     */
    private HashMap<String, String> buildLeaveRequestMap(String appId, JSONObject object){
        HashMap<String, String> map;
        map = new HashMap<>();
        map.put("_id", object.optString("_id"));
        map.put("status", object.optString("status"));
        map.put("leave_reason", object.optString("leave_reason"));
        map.put("user_id", object.optString("user_id"));
        map.put("name", object.optString("name"));
        map.put("applied_on", object.optString("applied_on"));
        map.put("last_updated_on", object.optString("last_updated_on"));
        // The object must carry a "type" object. Otherwise optJSONObject returns null and this
        // line throws.
        map.put("type", object.optJSONObject("type").optString("type"));
        map.put("duration", object.optString("duration"));
        // Only ManagerLeaveInbox has an is_reportee column. When the field is absent it defaults
        // to "false". appId must not be null.
        if(appId.equals("ManagerLeaveInbox")){
            if (object.has("is_reportee")) {
                map.put("is_reportee", object.optString("is_reportee"));
            }else{
                map.put("is_reportee", "false");
            }
        }
        map.put("typeId", object.optJSONObject("type").optString("_id"));
        // Without applied_from or applied_to, the date and session keys are left out rather than
        // set to "".
        if(object.optJSONObject("applied_from") != null) {
            map.put("from_date", object.optJSONObject("applied_from").optString("date"));
            map.put("from_session", object.optJSONObject("applied_from").optString("half"));
        }
        if(object.optJSONObject("applied_to") != null) {
            map.put("to_date", object.optJSONObject("applied_to").optString("date"));
            map.put("to_session", object.optJSONObject("applied_to").optString("half"));
        }
        if(object.has("profile_pic_thumbnail")) {
            map.put("profile_pic", object.optString("profile_pic_thumbnail"));
        }
        map.put("version", object.optString("version"));
        if(object.has("compensatory_dates")) {
            map.put("compensatory_dates", object.optString("compensatory_dates"));
        }
        map.put("reject_reason", object.optString("reject_reason"));
        // The account comes from the cached current account, not from the report.
        map.put("accountId", CacheStore.getString(context, "currentAccountId"));
        return map;
    }

    /**
     * The id comes from "_id" first, then the top-level "temporary_report_id".
     * "payLoad.temporary_report_id" is used only when the top-level one is blank.
     */
    private HashMap<String, String> buildOfflineReportMap(JSONObject report, String appId, String reportType){
        HashMap<String, String> map = new HashMap<>();
        String id = "";
        if (report.has("_id")){
            id = report.optString("_id");
        }else {
            id = report.optString("temporary_report_id");
            if (id.trim().equals("") && report.optJSONObject("payLoad") != null){
                id = report.optJSONObject("payLoad").optString("temporary_report_id");
            }
        }
        // id is empty when none of the three fields holds a value. AppReports keys on id, so such
        // reports share a single key.
        map.put("id", id);
        map.put("appId", appId);
        map.put("report", report.toString());
        map.put("status", reportType);
        // yyyy-MM-dd text sorts in date order. For example, "05-03-2020 10:15:30" is stored as
        // "2020-03-05 10:15:30".
        map.put("modified_on", CalronoHelper.reformatDateStr(report.optString("modified_on"), "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
        return map;
    }

    /**
     * The table name is built per app. For appId "A" and app _id "x" it is offlineDD_A_x.
     */
    private String buildOfflineQuery(JSONObject app, String appId, String search, String category, int startIndex){
        String offDDTableName = "offlineDD_" + appId + "_" + app.optString("_id");
        StringBuilder queryBuilder = new StringBuilder("select DISTINCT id, report from "+offDDTableName);
        // WHERE is written only if a condition follows. AND is written only when both category and
        // a non-blank search are present.
        if((category != null && !category.equals("")) || (search != null && !search.trim().equals(""))){
            queryBuilder.append(" where ");
        }
        // category goes into the query as a ready-made SQL condition, without quoting. It is
        // skipped when null or "", but it is not trimmed.
        if (category != null && !category.equals("")) {
            queryBuilder.append(category);
        }
        if (search != null && !search.trim().equals("")) {
            if (category != null && !category.equals("")) {
                queryBuilder.append(" AND ");
            }
            queryBuilder.append("  search like '%");
            // quotes are doubled so the search text stays inside the SQL literal
            queryBuilder.append(search.replace("'", "''"));
            queryBuilder.append("%'");
        }
        // Only the first entry of "sort" counts, and the sort is always on col_sort. Any order
        // other than "desc" (in any case) sorts ascending.
        if (app.optJSONArray("sort") != null && app.optJSONArray("sort").length() > 0) {
            JSONObject sortObject = app.optJSONArray("sort").optJSONObject(0);
            if (sortObject != null) {
                queryBuilder.append(" ORDER BY ");
                queryBuilder.append("col_sort");
                queryBuilder.append(" ");
                String order = sortObject.optString("order").trim();
                queryBuilder.append("desc".equalsIgnoreCase(order) ? "DESC" : "ASC");
                queryBuilder.append(" ");
            }
        }
        // Pages hold 10 rows and startIndex is a row offset, so startIndex 20 returns rows 21 to
        // 30.
        queryBuilder.append(" LIMIT 10 OFFSET " + startIndex);
        return queryBuilder.toString();
    }

    /**
     * Both figures are totals for the whole span, not minutes plus leftover seconds. For example,
     * 90 000 ms gives "1  90  seconds". If last is before start, both come out negative.
     */
    private String formatDuration(Date start, Date last, int startIndex){
        long timeDiff = last.getTime() - start.getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
        String timeDiffString = TimeUnit.MILLISECONDS.toMinutes(timeDiff) + "  " + seconds + "  seconds";
        return timeDiffString;
    }

    /**
     * Each call returns a new object with a fixed _id and type "text".
     */
    private JSONObject buildSampleJson(){
        JSONObject object = new JSONObject();
        CalronoHelper.putSafe(object, "_id", "5832f42dd517f02e4bafd3c2.5832f42dd517f02e4bafd3c6");
        CalronoHelper.putSafe(object, "type", "text");
        return object;
    }

    /**
     * Several statements here lack IF NOT EXISTS, and SQLite throws on those when the table is
     * already present. This method therefore only completes on a database that has none of those
     * tables.
     */
    private void createAllTables(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS AppRecord ( sno INTEGER PRIMARY KEY, version Text, pages Text, appname Text, appBtnSize Text, appid Text, status Text, displayDetails Text, backgroundColor Text, nextPage Text, hits INTEGER, access Text , accountId TEXT)");
        Log.i("tag", "createAllTables: ");
        db.execSQL("CREATE TABLE CacheList ( sno INTEGER PRIMARY KEY, version INTEGER, options Text, listId Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not EXISTS kurvz_Products ( _id TEXT PRIMARY KEY, product Text, main_value Text, value1 Text, value2 Text, value3 Text, value4 Text )");
        db.execSQL("CREATE TABLE offlineReadUnread (sno INTEGER PRIMARY KEY, version Text, action Text, appId Text, recordIds Text unique , accountId TEXT)");
        db.execSQL("CREATE TABLE OfflineData (sno INTEGER PRIMARY KEY, takeMe Text, version Text, action Text, appid Text, appRecord Text , accountId TEXT)");
        db.execSQL("CREATE TABLE PushRegId ( sno INTEGER PRIMARY KEY, username Text, email Text, reg_id Text , accountId TEXT)");
        db.execSQL("CREATE TABLE UpdateManager ( sno INTEGER PRIMARY KEY, updateRecieved INTEGER , accountId TEXT)");
        db.execSQL("CREATE TABLE userTbl ( sno INTEGER PRIMARY KEY, userid Text, email Text, reg_id Text, firstname Text,lastname Text, manager Text, mobileno Text, gender Text, accountId Text, isManager TEXT, designations TEXT, profilePicOriginalUrl TEXT, profilePicThumbnailUrl TEXT, coverPicUrl TEXT, mtoken TEXT)");
        db.execSQL("CREATE TABLE CreateAccess ( sno INTEGER PRIMARY KEY, userIds Text , accountId TEXT)");
        db.execSQL("CREATE TABLE OfflineReports (sno INTEGER PRIMARY KEY, reports Text, appId Text, appVersion Text, calronoVersion Text , accountId TEXT)");
        db.execSQL("CREATE TABLE CachedReports (sno INTEGER PRIMARY KEY, reports Text, appId Text, appVersion Text, calronoVersion Text, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP , accountId TEXT)");
        db.execSQL("CREATE TABLE BugReports (id INTEGER PRIMARY KEY, device Text, account Text, user Text, error Text, extras Text, version Text, time DATETIME DEFAULT CURRENT_TIMESTAMP , accountId TEXT, extra_info TEXT, type TEXT)");
        db.execSQL("CREATE TABLE pushedCachedFeeds (sno INTEGER PRIMARY KEY, _id TEXT, author Text, title Text, commentedAt Text, comment Text, isRead Text, channelId Text, channelName Text, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP , accountId TEXT)");
        db.execSQL("CREATE TABLE CachedFeeds (sno INTEGER PRIMARY KEY, _id TEXT, author Text, title Text, commentedAt Text, comment Text, isRead Text, channelId Text, channelName Text, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists UserLeaveInbox (sno INTEGER PRIMARY KEY, _id Text, status Text, leave_reason Text, user_id Text, name Text,duration Text, applied_on Text, type Text, typeId Text, to_date Text, to_session Text, from_date Text,from_session Text, profile_pic Text,version Text,reject_reason Text , accountId TEXT,compensatory_dates TEXT,last_updated_on TEXT )");
        db.execSQL("CREATE TABLE if not exists ManagerLeaveInbox (sno INTEGER PRIMARY KEY, _id Text, status Text, leave_reason Text, user_id Text, duration Text, name Text, applied_on Text, type Text, typeId Text, to_date Text, to_session Text, from_date Text,from_session Text, profile_pic Text,version Text,reject_reason Text , accountId TEXT, compensatory_dates TEXT, is_reportee TEXT, last_updated_on TEXT )");
        db.execSQL("CREATE TABLE if not exists LeaveLanding(accountId TEXT, cards TEXT)");
        db.execSQL("CREATE TABLE if not exists UsersOnLeave (accountId TEXT, usersOnLeave TEXT)");
        db.execSQL("CREATE TABLE if not exists TeamMembers (accountId TEXT, teamMembers TEXT)");
        db.execSQL("CREATE TABLE if not exists TopLeaveTakers(accountId TEXT, topLeaveTakers TEXT)");
        db.execSQL("CREATE TABLE if not exists FeedSno (sno INTEGER PRIMARY KEY, temp Text , accountId TEXT)");
        db.execSQL("CREATE TABLE DraftedReportsData (sno INTEGER PRIMARY KEY, appid Text, appRecord Text , accountId TEXT)");
        db.execSQL("CREATE TABLE AttndPendingActions (sno INTEGER PRIMARY KEY, actionReport Text, action Text,actionCounter INTEGER, actionDay INTEGER, actionMonth INTEGER, actionYear INTEGER, isFirstAction INTEGER DEFAULT 0,locationFlag INTEGER DEFAULT 0, serverFlag INTEGER DEFAULT 0, sessionFlag INTEGER DEFAULT 1 , accountId TEXT)");
        db.execSQL("CREATE TABLE AttndMonthlyLatestAction (sno INTEGER PRIMARY KEY, actionMonth INTEGER, actionYear INTEGER,actionDay INTEGER, actionCounter INTEGER , accountId TEXT)");
        // On a repeated historyDate, user_id and viewType, an insert replaces the old row instead
        // of failing. SQLite treats NULLs as distinct in UNIQUE, so rows with a null user_id never
        // replace each other.
        db.execSQL("CREATE TABLE AttndHistoryCache (sno INTEGER PRIMARY KEY, historyDate Text, historyData Text, isUserBreakup INTEGER , accountId TEXT, user_id TEXT, viewType TEXT, UNIQUE(historyDate, user_id, viewType) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE AttendanceHistoryCache (historyDate DATETIME DEFAULT CURRENT_TIMESTAMP, historyData Text, viewType INTEGER , accountId TEXT, user_id TEXT)");
        db.execSQL("CREATE TABLE rmbOfflineReports (sno INTEGER PRIMARY KEY, reportData Text, reportType Text, profileVer INTEGER , accountId TEXT)");
        db.execSQL("CREATE TABLE rmbManagerOfflineReports (sno INTEGER PRIMARY KEY, reportID Text, reportData Text , accountId TEXT, status INTEGER)");
        db.execSQL("CREATE TABLE if not exists TripMeterInbox (sno INTEGER PRIMARY KEY, trip_item Text, trip_id Text, trip_close_flag INTEGER DEFAULT 0 , accountId TEXT)");
        db.execSQL("CREATE TABLE DraftedComments (sno INTEGER PRIMARY KEY, reportId Text, comment Text , accountId TEXT)");
        db.execSQL("CREATE TABLE DDoffline ( sno INTEGER PRIMARY KEY, _id Text, appId Text, name Text , accountId TEXT)");
        db.execSQL("CREATE TABLE DDofflineList ( sno INTEGER PRIMARY KEY, _id Text, fieldId Text, name Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists Notifications ( sno INTEGER PRIMARY KEY, type Text, message Text, createdAt DATETIME DEFAULT CURRENT_TIMESTAMP,read Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists Users ( sno INTEGER PRIMARY KEY, _id Text, data Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists offlineFeeds ( sno INTEGER PRIMARY KEY, feedId Text, data Text,type Text, modified_on Text, source Text, source_id Text,createdAt DATETIME , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists channel (_id Text, name Text,category Text,description Text,profile_pic_original Text,profile_pic_thumbnail Text,hashtag Text,cover_pic Text,cover_pic_id INTEGER,followers INTEGER,invited INTEGER,following INTEGER,admin_count INTEGER,admin INTEGER,user_id Text, privacy Text ,data Text ,accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists groups (_id Text, name Text,profile_pic_original Text,profile_pic_thumbnail Text,admin INTEGER, member_count INTEGER ,data INTEGER ,accountId TEXT)");
        // The composite key allows the same _id once per account. Writing that pair again
        // conflicts.
        db.execSQL("CREATE TABLE AppMetaData (_id, appName Text, metaData Text, version Text , accountId TEXT, PRIMARY KEY (_id, accountId))");
        // One row per account.
        db.execSQL("CREATE TABLE UserAccounts (accountId PRIMARY KEY, accountDetails Text, userDetails Text, version Text)");
        db.execSQL("CREATE TABLE if not exists MsgsInboxCache (sno INTEGER PRIMARY KEY, conversaton_id Text, inbox_item Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists CachedConversationMsgs (sno INTEGER PRIMARY KEY, conversaton_id Text, conversation Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists PendingConversationsMsgs (sno INTEGER PRIMARY KEY, temp_id Text, pending_msg Text , accountId TEXT)");
        db.execSQL("CREATE TABLE DraftedMessages (sno INTEGER PRIMARY KEY, conversationID Text, message Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists NotificationCount (count INTEGER , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists LeaveBalance (data Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists AppReports (id Text PRIMARY KEY, appId Text, report Text, createdAt DATETIME DEFAULT CURRENT_TIMESTAMP, status Text, modified_on DATETIME, accountId TEXT)");
        db.execSQL(createAttendanceActionsSql);
        db.execSQL("CREATE TABLE if not exists OfflineDD (fieldId Text,appId Text, data Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists FeedComments (feedId Text,comments Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists GlobalSearch (type Text,data Text , accountId TEXT)");

        // The drop runs every time this method runs, so offlineNotifications always starts empty
        // afterwards.
        db.execSQL("DROP TABLE IF EXISTS offlineNotifications;");
        db.execSQL("CREATE TABLE if not exists offlineNotifications (data TEXT, accountId TEXT)");

        // One monitors row per app per account.
        db.execSQL("CREATE TABLE if not exists monitors (appId TEXT, accountId TEXT, monitors TEXT, PRIMARY KEY (appId, accountId))");

        // A second row with the same _id fails under SQLite's default conflict handling.
        db.execSQL("CREATE TABLE if not exists continuousTrackingOffline (sno INTEGER PRIMARY KEY, _id TEXT UNIQUE, data TEXT, accountId TEXT)");


        db.execSQL("CREATE TABLE if not exists tripMeterV2Tbl (sno INTEGER PRIMARY KEY, _id TEXT, data TEXT, date DATETIME, type TEXT, accountId TEXT)");

        db.execSQL("CREATE TABLE if not exists tripMeterRawData (sno INTEGER PRIMARY KEY, latitude REAL, longitude REAL, accuracy REAL, activity TEXT, event TEXT, timestamp DATETIME, relevant INTEGER, interval REAL, speed REAL, distance REAL, accountId TEXT)");
        // Sequence numbers only need to be unique within an account, so two accounts can use the
        // same number.
        db.execSQL("CREATE TABLE  IF NOT EXISTS AttendancePendingActions (actionSequence INTEGER , actionReport Text, action Text,actionDate DATETIME DEFAULT CURRENT_TIMESTAMP,synced INTEGER DEFAULT 0, accountId TEXT, PRIMARY KEY (actionSequence, accountId))");
        db.execSQL("CREATE TABLE if not exists tripMeterExtraData (sno INTEGER PRIMARY KEY, propertyName TEXT, propertyValue DATETIME, accountId TEXT, extraData TEXT)");

        db.execSQL("CREATE TABLE if not exists geofences (_id TEXT UNIQUE, name TEXT, latitude REAL, longitude REAL, address TEXT, radius INTEGER, accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists visits (_id TEXT, geoLocation TEXT, accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists productsCategory (_id TEXT,category TEXT, accountId TEXT)");

        db.execSQL("CREATE TABLE if not exists CheckinTbl (_id TEXT, data TEXT, date DATETIME, type TEXT, userId TEXT, accountId TEXT, synced INTEGER DEFAULT 0)");


        db.execSQL("CREATE TABLE if not exists myDay (accountId TEXT,data TEXT)");
        db.execSQL("CREATE TABLE if not exists OrganizationMembers (accountId TEXT, organizationMember TEXT)");
        // The key is _id alone, so a claim id can exist only once across all accounts.
        db.execSQL("CREATE TABLE if not exists Claims (_id TEXT PRIMARY KEY, accountId TEXT, report TEXT, report_status TEXT, status INTEGER, modified_date DATETIME)");
        db.execSQL("CREATE TABLE if not exists offlineDDMeta (appId TEXT, ddId TEXT, report TEXT)");
        // With AUTOINCREMENT, ids of deleted rows are never handed out again.
        db.execSQL("CREATE TABLE if not exists offlineDropdownMeta (id INTEGER PRIMARY KEY AUTOINCREMENT,accountId TEXT, ddId TEXT, dd TEXT,pagination TEXT,app_code TEXT,type TEXT,syncedTime TEXT,syncedStatus TEXT)");


    }

}
