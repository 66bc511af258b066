/*
 * Stores the app's offline data in the SQLite file data.db through one shared SQLiteOpenHelper
 * obtained from getInstance. Sync and screen code call its methods to write server data and local
 * work, such as reports and drafts, leave inboxes, attendance actions, trips, check-ins, claims,
 * messages, feeds and dropdown rows, and to read them back as JSON. Rows are scoped by an
 * accountId, taken from an argument or, when that is absent, from CacheStore's currentAccountId at
 * call time. Dropdown reports live in per-dropdown tables named offlineDD_<account>_<id>, which
 * are listed in offlineDropdownMeta and must stay in step with it. createAllTables builds the
 * schema on first open and onUpgrade's fall-through steps change it afterward, while several
 * writers run on AsyncTask threads and share the singleton's connection.
 */
package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import app.fields.MtokenStore;
import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.cartdata.InventoryHeader;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.WorkingdaysHandler;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.sync.SyncDiffer;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance_v2.ActionsTable;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.BatteryOptimizationHelper;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.appsv2.ActionMarker;
import mobi.calrono.appsv2.FieldValueConverter;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared SQLiteOpenHelper for the app's local tables, handed out through getInstance.
 *
 * This class handles and manages SQLite database writes and queries of the local application
 *
 * Every table except offlineReadUnread and kurvz_Products is scoped by an accountId column. Many
 * methods take that id from the cached currentAccountId through the context field rather than from
 * an argument.
 *
 * Most reads and writes are scoped by accountId, and many methods take it from CacheStore's
 * "currentAccountId" rather than from a parameter. Most errors are printed and swallowed, so
 * callers see empty results or missing writes instead of exceptions.
 *
 * SQLite helper for the app's offline tables. Most reads and writes are scoped by an accountId;
 * where a method takes no account, it reads "currentAccountId" from CacheStore at call time.
 *
 * Opens the app's SQLite store. Most reads here scope rows by accountId and return an empty or
 * default result when a query fails, after printing the error.
 *
 * One helper holds all tables. Most queries are scoped by accountId, and many fall back to
 * CacheStore's "currentAccountId" when no account is given.
 *
 * SQLite helper for the app's local offline cache.
 */
public class AppDatabase extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion. The switch in onUpgrade then runs the matching case and falls through to case
     * 36, so a new schema step needs a new case labelled with the version it upgrades from.
     */
    private static final int DB_VERSION = 37;
    private static final String DB_NAME = "data.db";

    /**
     * Created lazily by getInstance under the class lock. Because there is one helper, all callers
     * share the SQLiteDatabase that SQLiteOpenHelper caches, together with any transaction open on
     * it.
     */
    private static AppDatabase instance;
    /**
     * Column names come from ActionsTable. Because of "if not exists", renaming one there
     * changes only newly created tables.
     */
    private static final String createAttendanceActionsSql = "create table if not exists AttendanceActions (" + ActionsTable.SNO.getColumnName()
            + " INTEGER PRIMARY KEY, " + ActionsTable.ACTION.getColumnName() + " TEXT, "
            + ActionsTable.ACTION_COUNTER.getColumnName() + " INTEGER, " + ActionsTable.ACTION_DAY.getColumnName()
            + " INTEGER, " + ActionsTable.ACTION_MONTH.getColumnName() + " INTEGER, " + ActionsTable.ACTION_YEAR.getColumnName()
            + " INTEGER , accountId TEXT)";
    /**
     * Application context from getInstance. It is used for CacheStore lookups of currentAccountId,
     * string resources, toasts and the helpers that onUpgrade calls.
     */
    private Context context;

    private AppDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Rewrites action_time in place to the pattern dd-MM-yyyy HH:mm:ss.SSS. A Long is read as
     * epoch milliseconds. A string is first tried against the seconds-only pattern and must be
     * consumed to its end, otherwise the millisecond pattern is used. For example, a value ending
     * '10:15:30' becomes '10:15:30.000', and a value ending '.250' fails the full-length check and
     * is reparsed so the 250 ms are kept. When the key is missing, the object is left untouched.
     */
    private void normalizeActionTime(JSONObject object){
        Object actionTime = object.opt("action_time");
        if(actionTime != null){
            if (actionTime instanceof Long){
                CalronoHelper.putSafe(object,"action_time",new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").format(new Date((long) actionTime)));
            }else{
                try {
                    // The ParsePosition overload returns null instead of throwing, and the index
                    // it leaves shows how much text was consumed. That is what lets a prefix match
                    // be told apart from a full match.
                    ParsePosition position = new ParsePosition(0);
                    Date date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(actionTime.toString(), position);
                    // A seconds-only parse that stops early, for example at '.250', means the text
                    // carries milliseconds, so it is parsed again with the longer pattern. That
                    // second parse throws ParseException when the text fits neither pattern.
                    if (date == null || position.getIndex() != actionTime.toString().length()) {
                        date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").parse(actionTime.toString());
                    }
                    CalronoHelper.putSafe(object,"action_time",new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(context,"Error in standard date convertion",Toast.LENGTH_SHORT).show();
                    // Reached only when neither pattern matches the whole text. If this parse
                    // also fails, the field keeps its old value and the user sees two toasts.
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
     * Builds the Notifications row for insertNotification. A null message is stored as an empty
     * string, and each new row starts with read = 'false', which markNotificationRead later
     * changes to 'true'.
     */
    private HashMap<String, String> buildNotificationMap(String type, String message, String accountId){
        if(message == null){
            message = "";
        }
        HashMap<String, String> notification = new HashMap<>();
        notification.put("type", type);
        notification.put("message", message);
        notification.put("read", "false");
        notification.put("accountId", accountId);
        return notification;
    }

    /**
     * Maps one leave JSON onto the UserLeaveInbox or ManagerLeaveInbox columns, flattening the
     * nested objects. type.type and type._id go to type and typeId, and applied_from and
     * applied_to go to the from_ and to_ date and session columns. The object must carry a type
     * object, because the optJSONObject result is dereferenced directly. Without one, a
     * NullPointerException reaches insertLeaveData's catch and stops the remaining items.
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
        map.put("type", object.optJSONObject("type").optString("type"));
        map.put("duration", object.optString("duration"));
        // Only the manager inbox has an is_reportee column. A request without that flag is stored
        // as 'false'.
        if(appId.equals("ManagerLeaveInbox")){
            if (object.has("is_reportee")) {
                map.put("is_reportee", object.optString("is_reportee"));
            }else{
                map.put("is_reportee", "false");
            }
        }
        map.put("typeId", object.optJSONObject("type").optString("_id"));
        if(object.optJSONObject("applied_from") != null) {
            map.put("from_date", object.optJSONObject("applied_from").optString("date"));
            map.put("from_session", object.optJSONObject("applied_from").optString("half"));
        }
        if(object.optJSONObject("applied_to") != null) {
            map.put("to_date", object.optJSONObject("applied_to").optString("date"));
            map.put("to_session", object.optJSONObject("applied_to").optString("half"));
        }
        // Stored in the profile_pic column. cursorToLeaveJson and getLeaveInbox return it under
        // profile_pic_thumbnail when it is not empty.
        if(object.has("profile_pic_thumbnail")) {
            map.put("profile_pic", object.optString("profile_pic_thumbnail"));
        }
        map.put("version", object.optString("version"));
        if(object.has("compensatory_dates")) {
            map.put("compensatory_dates", object.optString("compensatory_dates"));
        }
        map.put("reject_reason", object.optString("reject_reason"));
        // insertLeaveData copies this map and then puts its own accountId argument, so for that
        // caller the argument replaces this cached account.
        map.put("accountId", CacheStore.getString(context, "currentAccountId"));
        return map;
    }

    /**
     * Builds an AppReports row for insertAppReport. The row id is the server _id when that key
     * exists, else temporary_report_id, falling back to payLoad.temporary_report_id when that is
     * blank. modified_on is converted from dd-MM-yyyy HH:mm:ss to yyyy-MM-dd HH:mm:ss, so
     * getAppReports' ORDER BY on the text column sorts by time.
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
        map.put("id", id);
        map.put("appId", appId);
        map.put("report", report.toString());
        map.put("status", reportType);
        map.put("modified_on", CalronoHelper.reformatDateStr(report.optString("modified_on"), "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
        return map;
    }

    /**
     * Builds a paged SELECT over the per-dropdown table offlineDD_<appId>_<app _id>. category is
     * appended as raw SQL and must already be a complete condition. search becomes one bound LIKE
     * parameter that matches anywhere in the search column. When the app's first sort entry
     * exists, rows are ordered by col_sort: DESC if its order is 'desc' in any letter case,
     * otherwise ASC. Pages hold ten rows, so startIndex 20 returns rows 21 to 30.
     */
    private String buildOfflineQuery(JSONObject app, String appId, String search, String category, int startIndex){
        String offDDTableName = "offlineDD_" + appId + "_" + app.optString("_id");
        StringBuilder queryBuilder = new StringBuilder("select DISTINCT id, report from "+offDDTableName);
        // WHERE is written only when a condition follows it. An empty category together with a
        // blank search gives a plain SELECT.
        if((category != null && !category.equals("")) || (search != null && !search.trim().equals(""))){
            queryBuilder.append(" where ");
        }
        if (category != null && !category.equals("")) {
            queryBuilder.append(category);
        }
        if (search != null && !search.trim().equals("")) {
            // AND joins the two conditions only when both are present.
            if (category != null && !category.equals("")) {
                queryBuilder.append(" AND ");
            }
            // the search text is bound to this parameter by getAttendanceHistory
            queryBuilder.append("  search like '%' || ? || '%'");
        }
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
        queryBuilder.append(" LIMIT 10 OFFSET " + startIndex);
        return queryBuilder.toString();
    }

    /**
     * Formats the gap between two Dates for the sync log as whole minutes followed by total
     * seconds. A gap of 125,000 ms gives '2  125  seconds'. The seconds figure is the full count,
     * not the remainder after the minutes.
     */
    private String formatDuration(Date start, Date last, int startIndex){
        long timeDiff = last.getTime() - start.getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
        String timeDiffString = TimeUnit.MILLISECONDS.toMinutes(timeDiff) + "  " + seconds + "  seconds";
        return timeDiffString;
    }

    private JSONObject buildSampleJson(){
        JSONObject object = new JSONObject();
        CalronoHelper.putSafe(object, "_id", "5832f42dd517f02e4bafd3c2.5832f42dd517f02e4bafd3c6");
        CalronoHelper.putSafe(object, "type", "text");
        return object;
    }

    /**
     * Creates the full current schema. onCreate calls it for a new file, and onUpgrade's case 13
     * calls it after dropAllTables. Statements without IF NOT EXISTS throw when their table
     * already exists, so running this on a populated database needs those tables dropped first.
     */
    private void createAllTables(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS AppRecord ( sno INTEGER PRIMARY KEY, version Text, pages Text, appname Text, appBtnSize Text, appid Text, status Text, displayDetails Text, backgroundColor Text, nextPage Text, hits INTEGER, access Text , accountId TEXT)");
        Log.i("tag", "createAllTables: ");
        db.execSQL("CREATE TABLE CacheList ( sno INTEGER PRIMARY KEY, version INTEGER, options Text, listId Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not EXISTS kurvz_Products ( _id TEXT PRIMARY KEY, product Text, main_value Text, value1 Text, value2 Text, value3 Text, value4 Text )");
        // recordIds is UNIQUE, so a second row with the same ids is rejected.
        db.execSQL("CREATE TABLE offlineReadUnread (sno INTEGER PRIMARY KEY, version Text, action Text, appId Text, recordIds Text unique , accountId TEXT)");
        db.execSQL("CREATE TABLE OfflineData (sno INTEGER PRIMARY KEY, takeMe Text, version Text, action Text, appid Text, appRecord Text , accountId TEXT)");
        db.execSQL("CREATE TABLE PushRegId ( sno INTEGER PRIMARY KEY, username Text, email Text, reg_id Text , accountId TEXT)");
        db.execSQL("CREATE TABLE UpdateManager ( sno INTEGER PRIMARY KEY, updateRecieved INTEGER , accountId TEXT)");
        // The columns are spelled firstname and lastname. createUserValues writes firstName and
        // lastName, which still reach these columns because SQLite column names ignore case.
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
        // UNIQUE(historyDate, user_id, viewType) ON CONFLICT REPLACE means a second row for the
        // same day, user and view replaces the first. saveAttndHistory relies on this alongside
        // its explicit delete.
        db.execSQL("CREATE TABLE AttndHistoryCache (sno INTEGER PRIMARY KEY, historyDate Text, historyData Text, isUserBreakup INTEGER , accountId TEXT, user_id TEXT, viewType TEXT, UNIQUE(historyDate, user_id, viewType) ON CONFLICT REPLACE)");
        // This table has no key. insertAttendanceHistory deletes the matching rows before
        // inserting, so repeated fetches do not pile up rows.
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
        // The composite key (_id, accountId) lets the same app be cached for several accounts.
        // saveAppMetaData's plain insert for a pair that already exists fails and returns -1;
        // updateAppMetaData changes such rows.
        db.execSQL("CREATE TABLE AppMetaData (_id, appName Text, metaData Text, version Text , accountId TEXT, PRIMARY KEY (_id, accountId))");
        // accountId is the primary key, so the table holds one row per account.
        db.execSQL("CREATE TABLE UserAccounts (accountId PRIMARY KEY, accountDetails Text, userDetails Text, version Text)");
        db.execSQL("CREATE TABLE if not exists MsgsInboxCache (sno INTEGER PRIMARY KEY, conversaton_id Text, inbox_item Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists CachedConversationMsgs (sno INTEGER PRIMARY KEY, conversaton_id Text, conversation Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists PendingConversationsMsgs (sno INTEGER PRIMARY KEY, temp_id Text, pending_msg Text , accountId TEXT)");
        db.execSQL("CREATE TABLE DraftedMessages (sno INTEGER PRIMARY KEY, conversationID Text, message Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists NotificationCount (count INTEGER , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists LeaveBalance (data Text , accountId TEXT)");
        // id is the primary key and holds either the server _id or the temporary_report_id. The
        // read and delete methods therefore match on both ids.
        db.execSQL("CREATE TABLE if not exists AppReports (id Text PRIMARY KEY, appId Text, report Text, createdAt DATETIME DEFAULT CURRENT_TIMESTAMP, status Text, modified_on DATETIME, accountId TEXT)");
        db.execSQL(createAttendanceActionsSql);
        db.execSQL("CREATE TABLE if not exists OfflineDD (fieldId Text,appId Text, data Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists FeedComments (feedId Text,comments Text , accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists GlobalSearch (type Text,data Text , accountId TEXT)");

        // The table is dropped just before being created, so each run of createAllTables empties
        // offlineNotifications.
        db.execSQL("DROP TABLE IF EXISTS offlineNotifications;");
        db.execSQL("CREATE TABLE if not exists offlineNotifications (data TEXT, accountId TEXT)");

        // One row per (appId, accountId) pair. saveMonitors inserts a row and updateMonitors
        // changes an existing one.
        db.execSQL("CREATE TABLE if not exists monitors (appId TEXT, accountId TEXT, monitors TEXT, PRIMARY KEY (appId, accountId))");

        // _id is UNIQUE, so insertContinuousTracking with a repeated docId adds no row and returns
        // -1.
        db.execSQL("CREATE TABLE if not exists continuousTrackingOffline (sno INTEGER PRIMARY KEY, _id TEXT UNIQUE, data TEXT, accountId TEXT)");


        db.execSQL("CREATE TABLE if not exists tripMeterV2Tbl (sno INTEGER PRIMARY KEY, _id TEXT, data TEXT, date DATETIME, type TEXT, accountId TEXT)");

        db.execSQL("CREATE TABLE if not exists tripMeterRawData (sno INTEGER PRIMARY KEY, latitude REAL, longitude REAL, accuracy REAL, activity TEXT, event TEXT, timestamp DATETIME, relevant INTEGER, interval REAL, speed REAL, distance REAL, accountId TEXT)");
        // Rows are keyed by (actionSequence, accountId). getNextActionSequence hands out max + 1
        // per account, and a sequence that already exists for the same account cannot be inserted
        // again.
        db.execSQL("CREATE TABLE  IF NOT EXISTS AttendancePendingActions (actionSequence INTEGER , actionReport Text, action Text,actionDate DATETIME DEFAULT CURRENT_TIMESTAMP,synced INTEGER DEFAULT 0, accountId TEXT, PRIMARY KEY (actionSequence, accountId))");
        db.execSQL("CREATE TABLE if not exists tripMeterExtraData (sno INTEGER PRIMARY KEY, propertyName TEXT, propertyValue DATETIME, accountId TEXT, extraData TEXT)");

        // _id is UNIQUE, so a geofence is stored once. A duplicate insert from insertGeofence adds
        // no row.
        db.execSQL("CREATE TABLE if not exists geofences (_id TEXT UNIQUE, name TEXT, latitude REAL, longitude REAL, address TEXT, radius INTEGER, accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists visits (_id TEXT, geoLocation TEXT, accountId TEXT)");
        db.execSQL("CREATE TABLE if not exists productsCategory (_id TEXT,category TEXT, accountId TEXT)");

        db.execSQL("CREATE TABLE if not exists CheckinTbl (_id TEXT, data TEXT, date DATETIME, type TEXT, userId TEXT, accountId TEXT, synced INTEGER DEFAULT 0)");


        db.execSQL("CREATE TABLE if not exists myDay (accountId TEXT,data TEXT)");
        db.execSQL("CREATE TABLE if not exists OrganizationMembers (accountId TEXT, organizationMember TEXT)");
        // _id is the primary key. saveClaims and syncOfflineReports use CONFLICT_REPLACE so that a
        // claim with the same id overwrites the stored one.
        db.execSQL("CREATE TABLE if not exists Claims (_id TEXT PRIMARY KEY, accountId TEXT, report TEXT, report_status TEXT, status INTEGER, modified_date DATETIME)");
        db.execSQL("CREATE TABLE if not exists offlineDDMeta (appId TEXT, ddId TEXT, report TEXT)");
        // Holds one row per synced dropdown (accountId, ddId), and each row names a table
        // offlineDD_<accountId>_<ddId> that holds that dropdown's reports. pagination, syncedTime
        // and syncedStatus are filled in later by updateDropdownPagination and
        // updateDropdownSyncStatus.
        db.execSQL("CREATE TABLE if not exists offlineDropdownMeta (id INTEGER PRIMARY KEY AUTOINCREMENT,accountId TEXT, ddId TEXT, dd TEXT,pagination TEXT,app_code TEXT,type TEXT,syncedTime TEXT,syncedStatus TEXT)");


    }

    public static final String CHECKIN_TABLE = "CheckinTbl";
    public static final String OFFLINE_REPORTS_TABLE = "offlineFeeds";
    public static final String CLAIMS_TABLE = "Claims";
    public static final String DD_OFFLINE_META_TABLE = "offlineDropdownMeta";
    /**
     * Prefix of the per-dropdown report tables. The full name is this prefix, then an account or
     * parent id, an underscore and the dropdown _id.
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

    /**
     * Null-tolerant close for finally blocks. An exception from close is printed rather than
     * thrown, so it cannot replace the calling method's result.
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

    /**
     * Creates the shared helper on first use. The class lock makes concurrent first calls build a
     * single instance. The helper keeps the application context rather than the caller's context,
     * so the long-lived object holds no Activity. Later calls ignore their context argument.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private String dropTableSql(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    /**
     * Prepares an AppReports row for saveAppReport and stamps the caller's report JSON with
     * modified_on set to now. A report with neither _id nor temporary_report_id gets a random UUID
     * written into temporary_report_id, so later lookups by either id find this row. The stored
     * modified_on is reformatted from the dd-MM-yyyy HH:mm:ss pattern to yyyy-MM-dd HH:mm:ss.
     */
    private HashMap<String, String> buildReportMap(JSONObject report, String appId, String status) {
        String modifiedOn = DateUtils2.formatDefault(Calendar.getInstance().getTime());
        CalronoHelper.putSafe(report, "modified_on", modifiedOn);

        HashMap<String, String> reportMap = new HashMap<String, String>();

        String id;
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
        reportMap.put("modified_on", CalronoHelper.reformatDateStr(modifiedOn,
                "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
        return reportMap;
    }

    /**
     * Removes from offlineDD_<accountId>_<dropdown _id> each row whose id equals an entry's _id or
     * its temporary_report_id, so insertOfflineData can re-insert those entries without
     * duplicates. An entry with neither id deletes rows whose id is the empty string. A failure on
     * one entry is printed and the loop continues with the next.
     */
    private void deleteOfflineDdRows(JSONObject dropdown, JSONArray dataArray, String accountId, SQLiteDatabase database) {
        String tableName = DD_OFFLINE_TABLE_PREFIX + accountId + "_"
                + dropdown.optString("_id");

        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    JSONObject dataJson = dataArray.optJSONObject(i);
                    String[] whereArgs = new String[]{dataJson.optString("_id"),
                            dataJson.optString("temporary_report_id")};

                    int deletedCount = database.delete(tableName, "id=? OR id=?", whereArgs);
                    Log.v("delLog", String.valueOf(deletedCount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a tripMeterV2Tbl row. An empty dateStr leaves the date column out, so the row gets
     * NULL and the date-range and equality lookups do not find it.
     */
    private ContentValues buildEntryValues(JSONObject json, String accountId, String dateStr) {
        ContentValues values = new ContentValues();
        values.put("_id", json.optString("_id"));
        values.put("data", json.toString());
        if (!dateStr.equals("")) {
            values.put("date", dateStr);
        }
        values.put("type", json.optString("type"));
        values.put("accountId", accountId);
        return values;
    }

    /**
     * Row for the Users table: the object's _id plus its full JSON text.
     */
    private HashMap<String, String> buildIdDataMap(JSONObject json) {
        HashMap<String, String> reportMap = new HashMap<>();
        reportMap.put("_id", json.optString("_id"));
        reportMap.put("data", json.toString());
        return reportMap;
    }

    /**
     * Turns a stored dd-MM-yyyy HH:mm:ss time into the US-locale display form 'dd MMM yyyy - hh:mm
     * a', so a time of 14:05 shows as 02:05 PM. Null or blank input gives the not_avail string.
     * Text that does not parse is returned unchanged after the error is printed.
     */
    private String formatDisplayDate(String dateStr) {
        try {
            if (dateStr != null && !dateStr.trim().equals("")) {
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                Date date = inputFormat.parse(dateStr);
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
        // The rows are copied into memory first because the table is emptied before they are
        // re-inserted. The cursor is closed before the delete runs.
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

        // Nothing is deleted when the table was empty or the read failed before any row was
        // collected.
        if (rows.length() > 0) {
            try {
                // If this delete fails, the inserts below still run and add the new-id copies
                // beside the old rows.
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
                    database.insert(CHECKIN_TABLE, null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inserts the product summary rows built by buildSummaryList. insertOrThrow runs inside one
     * try around the whole loop, so the first failing row, such as a repeated _id primary key,
     * stops the rows after it from being inserted. Rows inserted before it stay.
     */
    private void insertProducts(ArrayList<HashMap<String, String>> dataList) {
        SQLiteDatabase database = getWritableDatabase();
        try {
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

    /**
     * Folds tripMeterExtraData rows into one object keyed by propertyName (column 1), with
     * propertyValue (column 2) as the value. battery_percentage and mock_location instead become
     * objects built by CalronoHelper.buildJson from extraData (column 4) and a timestamp taken
     * from propertyValue; battery extraData is read as an Integer. Repeated names overwrite, so
     * the last row in cursor order wins. A non-numeric battery value throws, and the catch returns
     * the object as filled so far.
     */
    private JSONObject cursorToJsonObject(Cursor cursor) {
        JSONObject json = new JSONObject();
        try {
            if (cursor.moveToFirst()) {
                do {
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

    /**
     * Drops the tables listed here for onUpgrade's case 13, which rebuilds them with
     * createAllTables. Tables not listed, such as AttendancePendingActions or monitors, keep their
     * rows and are skipped by createAllTables' IF NOT EXISTS statements.
     */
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
        db.execSQL(dropTableSql("offlineDropdownMeta"));
    }

    /**
     * Repairs legacy AttndPendingActions rows during onUpgrade's case 19, which passes the rows
     * whose actionYear is 1970. Each action_time string is parsed and written back as epoch
     * milliseconds, and day, month and year are recomputed from it. The row is matched by
     * actionCounter = action_sequence. The action with sequence 1 also stores the joining month
     * with a 1-based month, whereas the actionMonth column keeps Calendar's 0-based value.
     */
    private void updateAttendanceActions(Cursor cursor, SQLiteDatabase db) {
        JSONArray actions = CalronoHelper.cursorToJsonArray(cursor);
        for (int i = 0; i < actions.length(); i++) {
            JSONObject actionJson = actions.optJSONObject(i);
            JSONObject actionReport = CalronoHelper.parseJson(actionJson.optString("actionReport"));

            Date actionTime = CalronoHelper.parseDate(actionReport.optString("action_time"),
                    "dd-MM-yyyy HH:mm:ss.SSS");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(actionTime);

            CalronoHelper.putSafe(actionReport, "action_time", calendar.getTimeInMillis());

            // The first action marks the month the user joined.
            if (actionReport.optInt("action_sequence") == 1) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("month", (calendar.get(Calendar.MONTH) + 1));
                    data.put("year", calendar.get(Calendar.YEAR));
                    Attnd.putStringPref(context, "user_joining_month",
                            data.toString(), actionJson.optString("accountId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // includeFlags set to true copies location_flag, server_flag and session_flag from the
            // report into the row's flag columns.
            ContentValues values = buildAttendanceValues(actionReport, calendar, actionJson.optString("accountId"), true);
            int updated = db.update("AttndPendingActions", values, "actionCounter=?",
                    new String[]{actionReport.optString("action_sequence")});
            Log.d("calrono", "Updates rows -- " + updated);
        }
    }

    /**
     * Reads the dd JSON of every offlineDropdownMeta row, across all accounts. dropOfflineDdTables
     * builds the table names from each dd's accountId and _id.
     */
    private JSONArray loadDropdownMeta() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select " + DROPDOWN_META_DD + " from " + DD_OFFLINE_META_TABLE, null);
        JSONArray dropdowns = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                dropdowns.put(CalronoHelper.parseJson(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        return dropdowns;
    }

    /**
     * Updates product rows matched by _id. The loop shares one try, so an exception stops the rows
     * after it. A product with no matching row is not inserted.
     */
    private void updateProducts(ArrayList<HashMap<String, String>> dataList) {
        SQLiteDatabase database = getWritableDatabase();
        try {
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

    /**
     * Called from onUpgrade's case 26. For each account in the cached accountDetails array, it
     * reads that account's cached userDetails_<accountId> object and saves its mtoken through
     * MtokenStore.
     */
    private void registerPushTokens() {
        JSONArray accountsArray = CacheStore.getJsonArray(context, "accountDetails");
        for (int i = 0; i < accountsArray.length(); i++) {
            JSONObject accountObj = accountsArray.optJSONObject(i);
            String accountId = accountObj.optString("accountId");
            JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + accountId);
            MtokenStore.saveMtoken(context, accountId, userDetails.optString("mtoken"));
        }
    }

    /**
     * Tells setNotificationCount whether to update or insert. A query failure reports false, which
     * leads to an insert.
     */
    private boolean hasNotificationCount(SQLiteDatabase db, String accountId) {
        boolean exists = false;
        Cursor cursor = null;
        String sql = "SELECT count FROM NotificationCount WHERE accountId=?;";
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(accountId)});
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

    /**
     * Deletes all rows of the named table for one account. The table name is spliced into the
     * statement while accountId is bound. insertLeaveData and saveLeaveBalance call it to clear a
     * table before writing a fresh set.
     */
    private void deleteAccountRows(String tableName, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("DELETE FROM " + tableName + " WHERE accountId=?;",
                    new Object[]{String.valueOf(accountId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an AttendancePendingActions row: actionSequence from action_sequence (0 when absent),
     * the full report JSON, actionDate reformatted from action_time by CalronoHelper.reformatDate,
     * and synced as 1 or 0. Both insertAttendanceAction and insertPendingAction use it.
     */
    private ContentValues buildActionValues(JSONObject action, String accountId, boolean synced) {
        ContentValues values = new ContentValues();
        values.put("actionSequence", Integer.valueOf(action.optInt("action_sequence")));
        values.put("actionReport", action.toString());
        values.put("actionDate", CalronoHelper.reformatDate(action.optString("action_time")));
        values.put("accountId", accountId);
        values.put("action", action.optString("action"));
        values.put("synced", Integer.valueOf(synced ? 1 : 0));
        return values;
    }

    /**
     * historyDate is stored exactly as given. It must therefore use the same text form as the
     * BETWEEN and equality lookups in deleteAttendanceHistory and getAttendanceHistory.
     */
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
        // Returns null only when source has no savedReports. Otherwise it returns an object,
        // possibly empty, holding the arrays whose keys appear in tree.leafNodes: savedReports
        // {a:[..], b:[..]} with leafNodes ['a','c'] gives {a:[..]}. Callers treat any non-null
        // result as a draft, so an empty object still marks the report as a draft. tree must
        // contain leafNodes, or the loop throws a NullPointerException.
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

    /**
     * Row builder for AttndPendingActions. actionDay, actionMonth and actionYear come from the
     * Calendar, so actionMonth is 0-based (January is 0).
     */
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
        if (includeFlags) {
            values.put("locationFlag", Integer.valueOf(action.optInt("location_flag")));
            values.put("serverFlag", Integer.valueOf(action.optInt("server_flag")));
            values.put("sessionFlag", Integer.valueOf(action.optInt("session_flag")));
        }
        return values;
    }

    /**
     * Drops each per-dropdown table named in offlineDropdownMeta and then empties the meta table.
     * Both steps run in one transaction, so the drops and the meta wipe commit together. Nothing
     * happens when the meta table is empty. clearAllTables calls this as its last step.
     */
    public void dropOfflineDdTables() {
        SQLiteDatabase db = getWritableDatabase();
        JSONArray dropdowns = loadDropdownMeta();
        if (dropdowns != null && dropdowns.length() > 0) {
            db.beginTransaction();
            for (int i = 0; i < dropdowns.length(); i++) {
                JSONObject dropdown = dropdowns.optJSONObject(i);
                String tableName = "offlineDD_" + dropdown.optString("accountId")
                        + "_" + dropdown.optString("_id");
                db.execSQL("DROP TABLE IF EXISTS '" + tableName + "';");
            }
            db.execSQL("DELETE FROM '" + DD_OFFLINE_META_TABLE + "';");
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Returns the stored claim JSON for one account and id, with the row's status column added as
     * sync_status. Returns null when no row matches or the read fails.
     */
    public JSONObject getClaim(String accountId, String claimId) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + CLAIMS_TABLE + " WHERE accountId = ? and _id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId), String.valueOf(claimId)});
        JSONObject claim = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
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

    /**
     * Returns the dd JSON of this account's app-type dropdowns whose app_code is customers or
     * contacts. appendOfflineReports uses each one's _id to find its offlineDD table.
     */
    public JSONArray getAppDropdowns(String accountId) {
        SQLiteDatabase db = getWritableDatabase();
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

    /**
     * Converts leave rows back into the server's nested shape. The loop is a do-while, so the
     * caller must already have moved the cursor to its first row, and this method closes the
     * cursor itself. Column positions follow the SELECT lists of getLeaveRequests and
     * getManagerLeaveInbox: 7 and 8 fill applied_to, 9 and 10 applied_from, 6 and 11 the type
     * object. In the manager inbox, columns 17 and 18 are is_reportee and last_updated_on; in the
     * user inbox, column 17 is last_updated_on.
     */
    public JSONArray cursorToLeaveJson(String tableName, Cursor cursor) {
        JSONArray result = new JSONArray();
        try {
            do {
                JSONObject json = new JSONObject();
                json.put("_id", cursor.getString(0));
                json.put("status", cursor.getString(1));
                json.put("leave_reason", cursor.getString(2));
                json.put("user_id", cursor.getString(3));
                json.put("name", cursor.getString(4));
                json.put("applied_on", cursor.getString(5));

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

                if (cursor.getString(13) != null && !cursor.getString(13).equalsIgnoreCase("")) {
                    json.put("profile_pic_thumbnail", cursor.getString(13));
                }

                json.put("version", cursor.getString(14));
                json.put("reject_reason", cursor.getString(15));

                // compensatory_dates (column 16) is parsed back from its JSON text when present.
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

    /**
     * Runs on the thread pool. With persistToCache false, the single report goes through
     * mergeReports so local drafts are reconciled. With true, the stored row is rewritten as
     * 'online' by updateReportStatus, which still switches it to 'draft' when the stored row has
     * saved sub-reports.
     */
    public void saveReportAsync(JSONObject report, String accountId, String status, boolean persistToCache) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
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

    /**
     * Returns a JSON array of the team members of the current logged in user
     *
     * @param accountId
     * @return
     */
    public JSONArray getTeamMembers(String accountId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectTeamMembers = "SELECT * FROM TeamMembers WHERE accountId=?";
        Cursor cursor = db.rawQuery(selectTeamMembers, new String[]{String.valueOf(accountId)});
        JSONArray teamMembers = new JSONArray();
        // The loop keeps the last row when an account has several. A row whose text is not a JSON
        // array leaves the earlier value in place.
        while (cursor.moveToNext()) {
            try {
                teamMembers = new JSONArray(cursor.getString(cursor.getColumnIndex("teamMembers")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return teamMembers;
    }

    /**
     * Build a summary of the products in a JSON Array
     *
     * @param products
     * @param dropdownAppFields
     */
    public void buildSummaryList(JSONArray products, JSONArray dropdownAppFields) {

        // Each product becomes one kurvz_Products row. The first summary field's value goes to
        // main_value and fields 1 to 4 go to value1 to value4; any further fields are ignored.
        // getProductColumnValues later drills down through these columns in that order.
        ArrayList<HashMap<String, String>> summary_fields = new ArrayList<HashMap<String, String>>();

        // Building the summary list
        for (int i = 0; i < products.length(); i++) {

            JSONObject product = products.optJSONObject(i);

            FieldValueConverter converter = new FieldValueConverter("summary_fields");
            HashMap<String, String> summaryField = new HashMap<String, String>();
            summaryField.put("_id", product.optString("_id"));
            summaryField.put("product", product.toString());

            JSONObject category = product.optJSONObject("category");

            for (int j = 0; j < dropdownAppFields.length(); j++) {

                // The resolved value is trimmed, and an empty value is stored as 'none', which
                // getProductColumnValues lists first.
                String inner_value = converter.resolveCompositeId(dropdownAppFields.optJSONObject(j), category).toString().trim();

                if (inner_value.equalsIgnoreCase(""))
                    inner_value = "none";

                if (j == 1) {
                    summaryField.put("value1", inner_value);
                } else if (j == 2) {
                    summaryField.put("value2", inner_value);
                } else if (j == 3) {
                    summaryField.put("value3", inner_value);
                } else if (j == 4) {
                    summaryField.put("value4", inner_value);
                } else if (j == 0) {
                    summaryField.put("main_value", inner_value);
                }

            }

            summary_fields.add(summaryField);
        }

        insertProducts(summary_fields);
    }

    /**
     * Save a JSON String into the LeaveLanding table for a specific accountId
     *
     * @param accountId
     * @param leaveCards
     */
    public void saveLeaveCards(String accountId, String leaveCards) {
        // Chooses insert or update by first reading the stored cards. A stored value that parses
        // to an empty object, or does not parse at all, also takes the insert path.
        ContentValues values = new ContentValues();
        JSONObject cards = getLeaveLanding(accountId);
        SQLiteDatabase db = getWritableDatabase();
        if (cards.length() == 0) {
            ContentValues valuesTemp = new ContentValues();
            valuesTemp.put("accountId", accountId);
            valuesTemp.put("cards", leaveCards);
            long row = db.insert("LeaveLanding", null, valuesTemp);

            Log.i("log", "inserted " + row);
        } else {
            values.put("accountId", accountId);
            values.put("cards", leaveCards);

            int updRow = db.update("LeaveLanding", values, "accountId=?",
                    new String[]{accountId});
            Log.i("log", "updated " + updRow);
        }
    }

    /**
     * Removes any tripMeter older than two weeks from the SQLite cache
     */
    public void deleteOldTripMeters() {
        // Subtracting two WEEK_OF_YEAR units moves the cutoff back 14 days. Stored dates are
        // yyyy-MM-dd text (see insertTripMeter), so the text comparison <= deletes the cutoff day
        // and every earlier day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.WEEK_OF_YEAR, -2);
        String twoWeeksAgo = CalronoHelper.formatDate(c.getTime(), "yyyy-MM-dd");
        SQLiteDatabase db = getWritableDatabase();

        db.delete("tripMeterV2Tbl", "date<=?", new String[]{twoWeeksAgo});

    }


    /**
     * Return a JSON array of all the dashboards that the user have
     *
     * @return
     */
    public JSONArray getDashboards() {
        // Each row's dashboard column must hold JSON. A row that fails to parse is skipped and the
        // others are still returned. The version comes from inside that JSON, not from a column.
        SQLiteDatabase db = this.getReadableDatabase();
        String selectDashboards = "SELECT * FROM Dashboards";
        Cursor cursor = db.rawQuery(selectDashboards, null);
        JSONArray dashboards = new JSONArray();
        while (cursor.moveToNext()) {
            try {
                JSONObject dashboard = new JSONObject();
                dashboard.put("name", cursor.getString(cursor.getColumnIndex("dashboardName")));
                dashboard.put("accountId", cursor.getString(cursor.getColumnIndex("accountId")));
                dashboard.put("_id", cursor.getString(cursor.getColumnIndex("dashboardId")));
                JSONObject apConfigJson = new JSONObject(cursor.getString(cursor.getColumnIndex("dashboard")));

                String version = apConfigJson.optString("version");
                dashboard.put("version", version);
                dashboards.put(dashboard);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return dashboards;
    }

    /**
     * Generates a unique UUID and returns it as a string
     *
     * @return
     */
    public String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Deletes the reports based on the given id
     *
     * @param id1
     * @param id2
     */
    public void deleteReports(String id1, String id2) {
        // Deletes AppReports rows whose id is either value, in any account. Passing a report's
        // temporary id and its server id removes the row under whichever id it was stored.
        SQLiteDatabase db = getWritableDatabase();

        try {
            db.delete("AppReports", "id=? OR id=?", new String[]{id1, id2});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes in the types being passed in, A Json Array of the statuses and a name string and builds a where clause from there
     * and returns the where clause created
     *
     * @param types
     * @param statuses
     * @param name
     * @return
     */
    public String buildWhereClause(JSONArray types, JSONArray statuses, String name) {

        // Worked example: types ['sick'], statuses ['Pending','Approved'] and name 'Jo' give "(
        // (type='sick' AND status='pending') OR  (type='sick' AND status='approved')) and name
        // like 'Jo%'". Each type is paired with each status, the groups for different types are
        // joined by OR, statuses are lowercased, and sqlEscapeString quotes every value.
        String condition;
        if (types.length() > 0 && statuses.length() > 0) {
            condition = "";
            for (int i = 0; i < types.length(); i++) {
                // Adds OR between the groups of different types; the inner loop adds OR between
                // the statuses of one type.
                if (!condition.equalsIgnoreCase("")) {
                    condition += " OR ";
                }

                for (int j = 0; j < statuses.length(); j++) {
                    if (j == statuses.length() - 1) {
                        condition += " (type=" + DatabaseUtils.sqlEscapeString(types.optString(i)) + " AND status=" + DatabaseUtils.sqlEscapeString(statuses.optString(j).toLowerCase()) + ")";
                    } else {
                        condition += " (type=" + DatabaseUtils.sqlEscapeString(types.optString(i)) + " AND status=" + DatabaseUtils.sqlEscapeString(statuses.optString(j).toLowerCase()) + ") OR ";
                    }

                }
            }

            if (name != null && !name.equals("")) {
                condition = "(" + condition + ") and " + "name" + " like " + DatabaseUtils.sqlEscapeString(name + "%");
            }

        } else if (types.length() == 0 && statuses.length() == 0 && name != null && !name.equals("")) {
            // Neither list is given but a name is, so the clause is only the name prefix match,
            // such as " name like 'Jo%'".
            condition = null;
            if (name != null && !name.equals("")) {
                condition = " " + "name" + " like " + DatabaseUtils.sqlEscapeString(name + "%");
            }
        } else {
            // Here exactly one list is non-empty, or both are empty and there is no name. Two
            // empty lists with no name give an empty string, not null.
            condition = "";
            // When types are given, statuses are not looked at; statuses are used only when types
            // is empty.
            if (types.length() > 0) {
                for (int i = 0; i < types.length(); i++) {
                    if (i == types.length() - 1) {
                        condition += " (type=" + DatabaseUtils.sqlEscapeString(types.optString(i)) + ")";
                    } else {
                        condition += " (type=" + DatabaseUtils.sqlEscapeString(types.optString(i)) + ") OR ";
                    }

                }
            } else if (statuses.length() > 0) {

                for (int i = 0; i < statuses.length(); i++) {
                    if (i == statuses.length() - 1) {
                        condition += " (status=" + DatabaseUtils.sqlEscapeString(statuses.optString(i).toLowerCase()) + ")";
                    } else {
                        condition += " (status=" + DatabaseUtils.sqlEscapeString(statuses.optString(i).toLowerCase()) + ") OR ";
                    }

                }
            }
            if (name != null && !name.equals("")) {
                condition = "(" + condition + ") and " + "name" + " like " + DatabaseUtils.sqlEscapeString(name + "%");
            }
        }
        return condition;
    }

    /**
     * Runs the given task in a SQLite transaction async wise
     *
     * @param report
     * @param tableName
     * @param lang
     * @param key
     * @param reportId1
     * @param reportId2
     */
    public void runInTransactionAsync(final JSONObject report, final String tableName, final String lang, final String key, final String reportId1, final String reportId2) {
        // The delete and the insert share one transaction, because insertAppReport's
        // getWritableDatabase returns the same cached connection, so both commit together.
        // tableName, lang and key are passed to insertAppReport as its status, appId and
        // accountId.
        AsyncTask<Void, Void, Void> databaseTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void[] objects) {
                SQLiteDatabase sqLiteDatabase = getWritableDatabase();

                sqLiteDatabase.beginTransaction();
                deleteReportsIn(reportId1, reportId2, sqLiteDatabase);
                insertAppReport(report, tableName, lang, key);
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                return null;
            }
        };

        databaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Gets all the saved reports from the local SQLite table AppReports using the given parameters that are passed in (reportId, temporary_report_id and key).
     * Returns them as a JSON Array
     *
     * @param report
     * @param key
     * @return
     */
    public JSONArray getSavedReports(JSONObject report, String key) {
        // Looks the report up by _id, and also by temporary_report_id when that is set. It returns
        // savedReports[key] only when the first row's status is 'draft'. A non-draft row, no row,
        // a draft without savedReports, or a read error all give null.
        SQLiteDatabase db = this.getWritableDatabase();
        String reportRecordId = report.optString("_id");
        String temporaryReportId = report.optString("temporary_report_id");

        String select;
        String[] selectArgs;

        if (temporaryReportId.equals("")) {
            select = "select status,report from AppReports where id = ?;";
            selectArgs = new String[]{reportRecordId};
        } else {
            select = "select status,report from AppReports where id = ? OR id = ?";
            selectArgs = new String[]{reportRecordId, temporaryReportId};
        }

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cur = null;
        try {

            cur = db.rawQuery(select, selectArgs);
            if (cur.moveToFirst() && cur.getString(0).equals("draft")) {
                //cursor String column index is 1 for the report
                JSONObject report_json = CalronoHelper.parseJson(cur.getString(1));
                if (report_json.optJSONObject("savedReports") == null)
                    return null;

                return report_json.optJSONObject("savedReports").optJSONArray(key);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cur);
        }
        return null;
    }

    /**
     * Returns the count of the amount of rows in TempContacts Table
     *
     * @return
     */
    public int countTempContacts() {
        // Counts the non-null report values in temp_contacts, the table created by
        // createTempContactsTable.
        String count = "select count(report) from temp_contacts";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(count, null);

        if (cursor.moveToFirst()) {
            return cursor.getInt(0);
        }

        return 0;

    }

    /**
     * Runs a SQL Transaction for the given list and account id worth of reports and create a new table for all the reports
     *
     * @param collection
     * @param accountId
     */
    public void insertAll(List<JSONObject> collection, String accountId) {
        // Runs the statement that OfflineReportMapper.createTableSql returns for each item, all
        // inside one transaction. syncAppMetaData calls it after saving the matching meta rows.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        for (int i = 0; i < collection.size(); i++) {

            JSONObject item = collection.get(i);
            String offlineReportTable = new OfflineReportMapper().createTableSql(item, accountId);

            db.execSQL(offlineReportTable);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes the reports with either of the given ids using the given database
     *
     * @param id1
     * @param id2
     * @param db
     */
    public void deleteReportsIn(String id1, String id2, SQLiteDatabase db) {
        // Same delete as deleteReports, but on the caller's database object, so it joins a
        // transaction the caller has started, as in runInTransactionAsync.
        try {
            db.delete("AppReports", "id=? OR id=?", new String[]{id1, id2});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the draft message string from the SQLite table using the passed in conversation/thread id.
     *
     * @param conversationId
     * @return
     */
    public String getDraftMessage(String conversationId) {

        // Returns the draft text for this conversation in the current account, or null when there
        // is none or the read fails.
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;
        String message = null;

        try {

            String selectThreads = "SELECT message FROM DraftedMessages where conversationID =? AND accountId=?;";
            cursor = db.rawQuery(selectThreads, new String[]{String.valueOf(conversationId), String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            if (cursor.moveToFirst()) {
                message = cursor.getString(cursor.getColumnIndex("message"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return message;

    }


    /**
     * Get all the leave takers in top leave takers
     *
     * @param accountId
     * @return
     */
    public JSONArray getTopLeaveTakers(String accountId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectTopLeaveTakers = "SELECT * FROM TopLeaveTakers WHERE accountId=?";
        Cursor cursor = db.rawQuery(selectTopLeaveTakers, new String[]{String.valueOf(accountId)});
        JSONArray topLeaveTakers = new JSONArray();
        // Keeps the last row; a row that is not a JSON array is skipped.
        while (cursor.moveToNext()) {
            try {
                topLeaveTakers = new JSONArray(cursor.getString(cursor.getColumnIndex("topLeaveTakers")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return topLeaveTakers;
    }

    /**
     * Appends offline reports or offline removed reports to array
     *
     * @param dataArray
     * @param accountId
     * @param removed
     * @return
     */
    public JSONArray appendOfflineReports(JSONArray dataArray, String accountId, boolean removed) {
        // Adds to dataArray, or to a new array when it is null, one {report, appId} object per row
        // of each customers or contacts dropdown table. The rows are those with status 'removed'
        // or 'offline', depending on removed. Table names follow offlineDD_<accountId>_<dropdown
        // _id>. A table that cannot be read is skipped after the error is printed. The input array
        // is changed in place and also returned.
        JSONArray array = dataArray;
        if (array == null) {
            array = new JSONArray();
        }

        JSONArray offlineInArray = getAppDropdowns(accountId);
        if (offlineInArray != null) {
            for (int i = 0; i < offlineInArray.length(); i++) {
                String appId = offlineInArray.optJSONObject(i).optString("_id");
                String selectReports;
                if (removed) {
                    selectReports = "Select report, appId from offlineDD_" + accountId + "_" + appId + " where " + "status=" + "'removed' ";
                } else
                    selectReports = "Select report, appId from offlineDD_" + accountId + "_" + appId + " where " + "status=" + "'offline'";
                SQLiteDatabase db = getWritableDatabase();
                try {

                    Cursor cursor = db.rawQuery(selectReports, null);
                    if (cursor.moveToFirst()) {
                        do {
                            JSONObject report = new JSONObject();
                            CalronoHelper.putSafe(report, "report", CalronoHelper.parseJson(cursor.getString(0)));
                            CalronoHelper.putSafe(report, "appId", cursor.getString(1));
                            array.put(report);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * Creates the temp_contacts table if it does not exist yet
     */
    public void createTempContactsTable() {
        // IF NOT EXISTS makes repeated calls a no-op. searchTempContacts calls this before each
        // search.
        String createTempContacts = "CREATE TABLE if not exists temp_contacts ( appId Text,name Text,search Text,accountId TEXT, report Text, status Text )";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(createTempContacts);
    }

    /**
     * Returns a JSON array of feed comments using the given feedId string
     *
     * @param feedId
     * @return
     */
    public JSONArray getFeedComments(String feedId) {
        // Returns an empty array rather than null when there is no row, the text does not parse,
        // or the query fails.
        String selectThreads = "SELECT comments FROM FeedComments where feedId = ? AND accountId=?;";
        String[] selectArgs = new String[]{String.valueOf(feedId), String.valueOf(CacheStore.getString(context, "currentAccountId"))};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {

            cursor = db.rawQuery(selectThreads, selectArgs);
            if (cursor.moveToFirst()) {
                //cursor String column index is 0
                JSONArray comments = CalronoHelper.parseJsonArray(cursor.getString(0));
                if (comments != null)
                    return comments;
                else
                    return new JSONArray();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return new JSONArray();
    }

    /**
     * Returns all data from the tripMeter table currently in cache
     *
     * @param fromDate
     * @param toDate
     * @param filterUserId
     * @return
     */
    public JSONArray getTripMeterData(String fromDate, String toDate, String filterUserId) {
        // filterUserId is used as the account id, and null falls back to the current account.
        // Dates arrive as dd-MM-yyyy HH:mm:ss and are cut to yyyy-MM-dd to match the stored date
        // column. An empty toDate makes the range a single day.
        String accountId = filterUserId;
        if (accountId == null) {
            accountId = CacheStore.getString(context, "currentAccountId");
        }

        String fromDateStr = CalronoHelper.reformatDateStr(fromDate, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd");
        String toDateStr = (toDate.equals("")) ? fromDateStr : CalronoHelper.reformatDateStr(toDate, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd");
        String selectContinuousTrip = "select data, date from tripMeterV2Tbl WHERE date BETWEEN ? AND ? AND accountId=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectContinuousTrip, new String[]{String.valueOf(fromDateStr), String.valueOf(toDateStr), String.valueOf(accountId)});
        String prevDate = "";
        JSONArray dataArray = new JSONArray();
        JSONArray innerTripsArray = new JSONArray();
        JSONObject object = new JSONObject();
        try {

            // Rows are grouped by runs of equal date in the order the query returns them, and the
            // query has no ORDER BY. Dates A, A, B give [{trips:[a1,a2]}, {trips:[b1]}]. Each
            // group object carries only its trips, not its date.
            if (cursor.moveToFirst()) {

                do {

                    // a new date closes the trips collected for the previous date
                    if (!prevDate.equals(cursor.getString(1))) {
                        prevDate = cursor.getString(1);
                        if (innerTripsArray.length() > 0) {
                            object.put("trips", innerTripsArray);
                            dataArray.put(object);
                            innerTripsArray = new JSONArray();
                            object = new JSONObject();
                        }
                    }

                    JSONObject data = new JSONObject(cursor.getString(0));
                    innerTripsArray.put(data);
                } while (cursor.moveToNext());

                // The last run is closed after the loop, because no later change of date closes
                // it.
                object.put("trips", innerTripsArray);
                dataArray.put(object);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.close();
        }

        return dataArray;
    }

    /**
     * Return all the leave requests for the selected inbox. Optional param if you would like to pass in filter for readabilty
     *
     * @param selectedInbox
     * @param filter
     * @return
     */
    public JSONArray getLeaveRequests(String selectedInbox, String filter) {

        // filter is pasted into the WHERE clause unbound, inside parentheses and ANDed with the
        // current account, so it must be a complete SQL condition such as one from
        // buildWhereClause. The manager query adds is_reportee and last_updated_on as columns 17
        // and 18, the order cursorToLeaveJson reads. No rows, or an error, give an empty array.
        String selectLeaveRequests = "";
        JSONArray leaveRequests = new JSONArray();
        boolean hasFilter;
        hasFilter = filter != null;
        hasFilter = hasFilter && !"".equals(filter);

        if (selectedInbox.equals("ManagerLeaveInbox")) {

            if (hasFilter)
                selectLeaveRequests = "SELECT _id, status, leave_reason, user_id, name, applied_on, type, to_date, to_session, from_date, from_session,typeId,duration,profile_pic,version,reject_reason,compensatory_dates, is_reportee, last_updated_on" + " from " + selectedInbox + " where (" + filter + ") " + " AND accountId=?;";
            else
                selectLeaveRequests = "SELECT _id, status, leave_reason, user_id, name, applied_on, type, to_date, to_session, from_date, from_session,typeId,duration,profile_pic,version,reject_reason,compensatory_dates, is_reportee, last_updated_on" + " from " + selectedInbox + " where accountId=?;";
        } else {
            if (hasFilter)
                selectLeaveRequests = "SELECT _id, status, leave_reason, user_id, name, applied_on, type, to_date, to_session, from_date, from_session,typeId,duration,profile_pic,version,reject_reason,compensatory_dates, last_updated_on" + " from " + selectedInbox + " where (" + filter + ") " + " AND accountId=?;";

            else
                selectLeaveRequests = "SELECT _id, status, leave_reason, user_id, name, applied_on, type, to_date, to_session, from_date, from_session,typeId,duration,profile_pic,version,reject_reason,compensatory_dates, last_updated_on" + " from " + selectedInbox + " where accountId=?;";
        }
        String[] selectArgs = new String[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))};

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(selectLeaveRequests, selectArgs);
            if (cursor.moveToFirst()) {
                leaveRequests = cursorToLeaveJson(selectedInbox, cursor);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return leaveRequests;
    }

    /**
     * retrieves a stored document from Users table based on the id and account id
     *
     * @param id
     * @return
     */
    public JSONObject getUser(String id) {

        // Returns the cached Users row for id in the current account, with user_id and
        // isCachedData = true added, or null when no row exists. With several rows, the last one
        // is returned. A read error returns the initial empty object.
        String selectUser = "select _id, data from Users where _id = ? AND accountId=?;";
        String[] selectArgs = new String[]{String.valueOf(id), String.valueOf(CacheStore.getString(context, "currentAccountId"))};
        JSONObject user = new JSONObject();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(selectUser, selectArgs);
            if (cursor.moveToFirst()) {
                do {
                    String userIdStr = null;
                    user = CalronoHelper.parseJson(cursor.getString(1));
                    //cursor String column index is 0
                    userIdStr = cursor.getString(0);
                    CalronoHelper.putSafe(user, "user_id", userIdStr);
                    CalronoHelper.putSafe(user, "isCachedData", true);


                } while (cursor.moveToNext());

            } else {
                user = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return user;
    }

    /**
     * Returns up to 100 offline continuous tracking entries of the given account
     *
     * @param accountId
     * @return
     */
    public JSONArray getOfflineTrackingData(String accountId) {

        // Returns at most 100 stored tracking objects for the account, where null means the
        // current account. The query has no ORDER BY, so SQLite decides which 100 come back.
        JSONArray offlineData = new JSONArray();
        if (accountId == null) {
            accountId = CacheStore.getString(context, "currentAccountId");
        }

        String selectContinuousTrip = "select data from continuousTrackingOffline where accountId=? limit 100";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectContinuousTrip, new String[]{String.valueOf(accountId)});
        try {

            if (cursor.moveToFirst()) {
                do {
                    JSONObject data = new JSONObject(cursor.getString(0));
                    offlineData.put(data);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.close();
        }

        return offlineData;
    }

    /**
     * Get all users on leave
     *
     * @param accountId
     * @return
     */
    public JSONObject getUsersOnLeave(String accountId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectUsersOnLeave = "SELECT * FROM UsersOnLeave WHERE accountId=?";
        Cursor cursor = db.rawQuery(selectUsersOnLeave, new String[]{String.valueOf(accountId)});
        JSONObject usersOnLeave = new JSONObject();
        // Keeps the last row; a row that is not a JSON object is skipped.
        while (cursor.moveToNext()) {
            try {
                usersOnLeave = new JSONObject(cursor.getString(cursor.getColumnIndex("usersOnLeave")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return usersOnLeave;
    }

    /**
     * Builds a list of JSONObjects of cached entries from either the AppRecord table, or the CacheList table, depending on the boolean param included
     *
     * @param fromAppRecord
     * @param accountId
     * @return
     */
    public JSONArray getCachedEntries(boolean fromAppRecord, String accountId) {

        // AppRecord entries carry version, appid and access. CacheList entries carry version and
        // listId under that key.
        JSONArray resultArray = new JSONArray();
        String query;

        if (fromAppRecord) {
            query = "SELECT version, appid, access FROM AppRecord WHERE accountId=?;";
        } else {
            query = "SELECT version, listId  FROM CacheList WHERE accountId=?;";
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                do {
                    JSONObject entry = new JSONObject();
                    CalronoHelper.putSafe(entry, "version", cursor.getString(0));
                    CalronoHelper.putSafe(entry, fromAppRecord ? "appid" : "listId", cursor.getString(1));
                    if (fromAppRecord) {
                        CalronoHelper.putSafe(entry, "access", cursor.getString(2));
                    }
                    resultArray.put(entry);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return resultArray;
    }

    /**
     * Maps a user attribute map onto userTbl columns. firstName and lastName reach the firstname
     * and lastname columns because SQLite column names ignore case. Keys missing from the map
     * become NULL values.
     */
    protected ContentValues createUserValues(Map<String, String> attributes) {
        ContentValues values = new ContentValues();
        values.put("accountId", attributes.get("accountId"));
        values.put("userid", attributes.get("userid"));
        values.put("email", attributes.get("email"));
        values.put("firstName", attributes.get("firstName"));
        values.put("lastName", attributes.get("lastName"));
        values.put("mobileno", attributes.get("mobileno"));
        values.put("manager", attributes.get("manager"));
        values.put("gender", attributes.get("gender"));
        values.put("isManager", attributes.get("isManager"));
        values.put("designations", attributes.get("designations"));
        values.put("profilePicOriginalUrl", attributes.get("profilePicOriginalUrl"));
        values.put("profilePicThumbnailUrl", attributes.get("profilePicThumbnailUrl"));
        values.put("coverPicUrl", attributes.get("coverPicUrl"));
        values.put("mtoken", attributes.get("mtoken"));
        return values;
    }

    /**
     * Next AttendancePendingActions sequence for the account: a stored maximum of 7 gives 8. -1
     * means the query failed or returned no row.
     */
    public int getNextActionSequence(String accountId) {
        String selectQuery = "select max(actionSequence) from AttendancePendingActions where accountId = ?";
        SQLiteDatabase database = getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the parsed report JSON of the current account's AppReports rows whose status is
     * 'removed' or 'offline', as chosen. The appId and accountId columns are selected but not put
     * into the result.
     */
    public JSONArray getOfflineReports(Context context, boolean removed) {
        // Reports of the current account, either removed ones or ones still waiting to be sent
        String query = removed
                ? "select report, appId, accountId from AppReports where status = 'removed' AND accountId=?;"
                : "select report, appId, accountId from AppReports where status = 'offline' AND accountId=?;";
        String[] args = {String.valueOf(CacheStore.getString(this.context, "currentAccountId"))};
        JSONArray reports = new JSONArray();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                do {
                    reports.put(CalronoHelper.parseJson(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return reports;
    }

	/**
	 * Removes the current account's BugReports rows; other accounts' rows stay.
	 */
	public void deleteBugReports() {
        Log.d("calrono", "Calling removeBugReports");

        SQLiteDatabase db = getWritableDatabase();
        try {
            String deleteStatement = "DELETE FROM BugReports WHERE accountId=?;";
            db.execSQL(deleteStatement,
                    new Object[]{String.valueOf(CacheStore.getString(this.context, "currentAccountId"))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Background upsert of one OfflineDD row keyed by appId, fieldId and the current account, with
	 * hasOfflineDropdown choosing between insert and update. execute() uses AsyncTask's serial
	 * executor, so successive calls run one after another in call order.
	 */
	public void saveOfflineDropdownData(final String data, final String appId, final String fieldId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ContentValues values = new ContentValues();
                if (!hasOfflineDropdown(appId, fieldId)) {
                    SQLiteDatabase database = getWritableDatabase();
                    try {
                        values.put("appId", appId);
                        values.put("fieldId", fieldId);
                        values.put("data", data);
                        values.put("accountId", CacheStore.getString(context, "currentAccountId"));
                        database.insert("OfflineDD", null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    SQLiteDatabase database = getWritableDatabase();

                    values.put("appId", appId);
                    values.put("fieldId", fieldId);
                    values.put("data", data);

                    String[] whereArgs = {appId, fieldId, CacheStore.getString(context, "currentAccountId")};

                    try {
                        database.update("OfflineDD", values, "appId=? and fieldId=? and accountId=?", whereArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("calrono", "ERROR" + e.toString());
                    }
                }
                return null;
            }
        }.execute();

    }

    /**
     * Removes one app's AppRecord row for the given account.
     */
    public void deleteAppRecord(String appId, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String deleteStatement = "DELETE FROM AppRecord WHERE appid=? AND accountId=?;";
            db.execSQL(deleteStatement, new Object[]{String.valueOf(appId), String.valueOf(accountId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one dropdown's meta row; its offlineDD table is left in place.
     */
    public void deleteOfflineDropdownMeta(String ddId, String accountId, SQLiteDatabase database) {
        try {
            // A given database lets the delete run inside the caller's transaction
            if (database == null) {
                database = getWritableDatabase();
            }

            database.delete("offlineDropdownMeta", "accountId=? AND ddId=?", new String[]{accountId, ddId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one unselected InventoryHeader per distinct product and value4 pair that matches the
     * four selected values. The product JSON becomes its data and value4 its id.
     */
    public ArrayList<InventoryHeader> getProductList(String whichColumn, String value1, String value2, String value3, String mainValue) {
        SQLiteDatabase database = getReadableDatabase();
        String productChainQuery = "select Distinct(product),value4 from kurvz_Products where value1 = ? and main_value = ? and value2 = ? and value3= ?";
        Cursor productChainCursor = database.rawQuery(productChainQuery, new String[]{String.valueOf(value1),
                String.valueOf(mainValue), String.valueOf(value2), String.valueOf(value3)});
        ArrayList<InventoryHeader> products = new ArrayList<InventoryHeader>();
        while (productChainCursor.moveToNext()) {
            InventoryHeader productHeader = new InventoryHeader();
            productHeader.setData(CalronoHelper.parseJson(productChainCursor.getString(productChainCursor.getColumnIndex("product"))));
            productHeader.setId(productChainCursor.getString(productChainCursor.getColumnIndex("value4")));
            productHeader.setSelected(false);
            products.add(productHeader);
        }
        productChainCursor.close();
        return products;
    }

    /**
     * The offline path reads offlineDD_<accountId>_<appId>, and the online path reads AppReports.
     * Both return null when no row has the report's id or temporary id.
     */
    public JSONObject getMetaJson(boolean isOffline, String appId, String accountId, String reportId, String temporaryReportId) {
        // appId and accountId only matter for the offline lookup, whose table they name.
        if (isOffline) {
            return getOfflineDdReport(appId, accountId, temporaryReportId, reportId);
        } else {
            return getReport(reportId, temporaryReportId);
        }
    }

    public void deleteDraftedMessages(String conversationID) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            String[] whereArgs = {conversationID, CacheStore.getString(context, "currentAccountId")};
            database.delete("DraftedMessages", "conversationID = ? and accountId=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces each dropdown's meta row by deleting and then inserting, inside one transaction. A
     * dropdown that already had a row gets a fresh one and so loses its pagination, syncedTime and
     * syncedStatus. The dd column keeps the whole object, which getOfflineDropdown and
     * loadDropdownMeta parse back. A null or empty list does nothing.
     */
    public void saveOfflineDropdownMetas(List<JSONObject> objects, String accountId) {
        if (objects != null && objects.size() > 0) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();

            for (int i = 0; i < objects.size(); i++) {

                JSONObject object = objects.get(i);
                ContentValues values = new ContentValues();
                values.put("accountId", accountId);
                values.put("ddId", object.optString("_id"));
                values.put("type", object.optString("type"));
                values.put("app_code", object.optString("app_code"));
                values.put("dd", object.toString());

                database.delete("offlineDropdownMeta", "accountId=? AND ddId=?", new String[]{accountId, object.optString("_id")});

                long status = database.insert("offlineDropdownMeta", null, values);

                Log.v("offline_", "insert_meta " + status);
            }
            database.setTransactionSuccessful();

            database.endTransaction();
        }
    }

    /**
     * Deletes the current account's OfflineData rows except those marked takeMe = 'Not'. Rows with
     * a NULL takeMe also stay, because NULL != 'Not' is not true in SQL.
     */
    public void deleteOfflineData() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String removeOfflineData = "DELETE FROM OfflineData where takeMe != 'Not' AND accountId=?;";
            db.execSQL(removeOfflineData,
                    new Object[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Serves a cascading picker over kurvz_Products. main_value lists all distinct main values;
     * value1 lists those under the chosen main value; value2 those under the main value and
     * value1; value3 adds value2 as a filter; value4 returns the product JSON strings that match
     * all four. An unknown whichColumn returns an empty list.
     */
    public ArrayList<String> getProductColumnValues(String whichColumn, String value1, String value2, String value3, String mainValue) {
        SQLiteDatabase database = getReadableDatabase();
        if (whichColumn.equalsIgnoreCase("main_value")) {
            String mainValuesQuery = "select Distinct(main_value) from kurvz_Products";
            Cursor mainValuesCursor = database.rawQuery(mainValuesQuery, null);
            ArrayList<String> mainValues = new ArrayList<String>();
            while (mainValuesCursor.moveToNext()) {
                mainValues.add(mainValuesCursor.getString(mainValuesCursor.getColumnIndex("main_value")));
            }
            mainValuesCursor.close();
            // "none" is always offered first
            if (mainValues.contains("none")) {
                int index = mainValues.indexOf("none");
                mainValues.remove(index);
                mainValues.add(0, "none");
            }
            return mainValues;
        }
        if (whichColumn.equalsIgnoreCase("value1")) {
            String value1Query = "select Distinct(value1) from kurvz_Products where main_value = ?";
            Cursor value1Cursor = database.rawQuery(value1Query, new String[]{String.valueOf(mainValue)});
            ArrayList<String> value1Array = new ArrayList<String>();
            while (value1Cursor.moveToNext()) {
                value1Array.add(value1Cursor.getString(value1Cursor.getColumnIndex("value1")));
            }
            value1Cursor.close();
            return value1Array;
        }
        if (whichColumn.equalsIgnoreCase("value2")) {
            String value2Query = "select Distinct(value2) from kurvz_Products where value1 = ? and main_value = ?";
            Cursor value2Cursor = database.rawQuery(value2Query,
                    new String[]{String.valueOf(value1), String.valueOf(mainValue)});
            ArrayList<String> value2Array = new ArrayList<String>();
            while (value2Cursor.moveToNext()) {
                value2Array.add(value2Cursor.getString(value2Cursor.getColumnIndex("value2")));
            }
            value2Cursor.close();
            return value2Array;
        }
        if (whichColumn.equalsIgnoreCase("value3")) {
            String value3Query = "select Distinct(value3) from kurvz_Products where value1 = ? and main_value = ? and value2 = ?";
            Cursor value3Cursor = database.rawQuery(value3Query,
                    new String[]{String.valueOf(value1), String.valueOf(mainValue), String.valueOf(value2)});
            ArrayList<String> value3Array = new ArrayList<String>();
            while (value3Cursor.moveToNext()) {
                value3Array.add(value3Cursor.getString(value3Cursor.getColumnIndex("value3")));
            }
            value3Cursor.close();
            return value3Array;
        }
        if (whichColumn.equalsIgnoreCase("value4")) {
            String productChainQuery = "select Distinct(product),value4 from kurvz_Products where value1 = ? and main_value = ? and value2 = ? and value3= ?";
            Cursor productChainCursor = database.rawQuery(productChainQuery, new String[]{String.valueOf(value1),
                    String.valueOf(mainValue), String.valueOf(value2), String.valueOf(value3)});
            ArrayList<String> productChainArray = new ArrayList<String>();
            while (productChainCursor.moveToNext()) {
                productChainArray.add(productChainCursor.getString(productChainCursor.getColumnIndex("product")));
            }
            productChainCursor.close();
            return productChainArray;
        }
        return new ArrayList<String>();
    }

    /**
     * The match on date is exact text equality, so dateTime must already be in the stored
     * yyyy-MM-dd form.
     */
    public boolean hasTripMeterData(String dateTime, String accountId) {
        CacheStore.getString(context, "currentAccountId");
        SQLiteDatabase db = this.getReadableDatabase();
        boolean result = false;
        String query = "select data from tripMeterV2Tbl where date=? and accountId=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(dateTime), String.valueOf(accountId)});

        try {
            if (cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            Log.e("calrono", e.toString());
            e.printStackTrace();
            result = false;
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Summarises each cached app of the account as appid, version, stageAccess, admin_access and
     * access, reading the role data through StageRecord. 'appMetaData' names the AppMetaData table
     * because table names ignore case. Returns null, not an empty array, when the account has no
     * rows or the read fails.
     */
    public JSONArray getAppMetaDataList(String accountId){
        String queryAppData = "SELECT _id,metaData,version FROM appMetaData WHERE accountId=?;";
        SQLiteDatabase database = getWritableDatabase();
        try {
            Cursor metaDataCursor = database.rawQuery(queryAppData, new String[]{String.valueOf(accountId)});
            JSONArray data = new JSONArray();
            if (metaDataCursor.moveToFirst()) {
                do {
                    String appId=metaDataCursor.getString(0);
                    StageRecord record=new StageRecord(metaDataCursor.getString(1),context);
                    JSONArray stageAccess=record.getStageAccess();
                    String version=metaDataCursor.getString(2);
                    String role=record.getData().optString("access");
                    JSONObject obj = CalronoHelper.buildJson("appid",appId,"version",version,"stageAccess",stageAccess,
                            "admin_access",record.getData().opt("admin_access"),
                            "access",role);
                    data.put(obj);

                } while (metaDataCursor.moveToNext());
                closeCursor(metaDataCursor);
                return data;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveOrganizationMember(String currentAccountId, String organizationMember)
    {
        ContentValues contentValues = new ContentValues();
        JSONArray member=getTeamMembers(currentAccountId);
        long status;
		
        SQLiteDatabase database = getWritableDatabase();
        // The table keeps one row per account: insert when the account has no OrganizationMembers
        // row yet, otherwise overwrite that account's row.
        if(DatabaseUtils.queryNumEntries(database, "OrganizationMembers", "accountId=?", new String[]{String.valueOf(currentAccountId)})==0)
        {
            contentValues = new ContentValues();
            contentValues.put("accountId", currentAccountId);
            contentValues.put("organizationMember", organizationMember);
            status = database.insert("OrganizationMembers", null, contentValues);

            Log.i("log", "inserted " +status);
        }
        else
        {
            contentValues.put("accountId", currentAccountId);
            contentValues.put("organizationMember", organizationMember);
            status =database.update("OrganizationMembers",contentValues,"accountId=?",new String[]{currentAccountId});
            Log.i("log", "updated "+status);
        }
    }

    /**
     * Deletes the meta rows of the given dropdowns in one transaction. Their offlineDD tables are
     * not dropped here; dropOfflineTables does that.
     */
    public void deleteOfflineDropdownMetaList(List<JSONObject> objects, String accountId) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();

        for (int i = 0; i < objects.size(); i++) {
            database.delete("offlineDropdownMeta", "accountId=? AND ddId=?", new String[]{accountId, objects.get(i).optString("_id")});
        }
        database.setTransactionSuccessful();

        database.endTransaction();
    }


    /**
     * Relies on SQLite filling the bare actionReport column from the row that holds
     * MAX(actionSequence), which gives the account's newest action. On failure the empty object is
     * returned.
     */
    public JSONObject getLatestPendingActionReport(String accountId) {
        JSONObject actionReport=new JSONObject();
        String query = "SELECT actionReport, MAX(actionSequence) FROM AttendancePendingActions where accountId = ?";
        SQLiteDatabase database = getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                actionReport=CalronoHelper.parseJson(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

            return actionReport;
    }

    /**
     * Copies each map entry into the column of the same name, so the keys must be AppMetaData
     * columns such as _id, appName, metaData and version. An unknown column, or an (_id,
     * accountId) pair that already exists, makes the insert return -1 without an exception.
     */
    public void saveAppMetaData(HashMap<String, String> metaData, String accountId) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();
            for (String key : metaData.keySet()) {
                values.put(key, metaData.get(key));
            }
            values.put("accountId", accountId);
            database.insert("AppMetaData", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty array, when the account has no bug reports or the read fails.
     * extras is parsed back into JSON, id comes back as an int, and the other fields as stored
     * text.
     */
    public JSONArray retrieveAllBugReports(String accountId) {
        Log.d("calrono", "In retrieveAllBugReports");
        JSONArray reports = new JSONArray();
        String query = "select id, device, account, user, error, extras, version, time, extra_info, type from BugReports WHERE accountId=?;";
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (!cursor.moveToFirst()) {
                return null;
            }
            do {
                JSONObject report = new JSONObject();
                CalronoHelper.putSafe(report, "id", cursor.getInt(0));
                CalronoHelper.putSafe(report, "device", cursor.getString(1));
                CalronoHelper.putSafe(report, "account", cursor.getString(2));
                CalronoHelper.putSafe(report, "user", cursor.getString(3));
                CalronoHelper.putSafe(report, "error", cursor.getString(4));
                CalronoHelper.putSafe(report, "extras", CalronoHelper.parseJson(cursor.getString(5)));
                CalronoHelper.putSafe(report, "version", cursor.getString(6));
                CalronoHelper.putSafe(report, "time", cursor.getString(7));
                CalronoHelper.putSafe(report, "extra_info", cursor.getString(8));
                CalronoHelper.putSafe(report, "type", cursor.getString(9));
                reports.put(report);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            return null;
        } finally {
            closeCursor(cursor);
        }
        return reports;
    }

    /**
     * Empties offlineReadUnread for all accounts.
     */
    public void clearOfflineReadUnread(){
        SQLiteDatabase db = getWritableDatabase();
        try {
            String deleteStatement = "DELETE FROM offlineReadUnread;";
            db.execSQL(deleteStatement);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the newest checkIn row of the account dated at or after date, or null. The
     * comparison is on text, so date must use the same format as the stored date column.
     */
    public JSONObject getLatestCheckin(String accountId, String date ){
        Cursor cursor = this.getReadableDatabase().query(
                "CheckinTbl",
                new String[]{"data"},
                "accountId = ? AND type = ? AND date >= ?",
                new String[]{accountId, "checkIn", date},
                null, null,
                "date DESC",
                "1");
        try{
            if(cursor.moveToFirst()){
                return CalronoHelper.parseJson(cursor.getString(0));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            cursor.close();
        }
        return null;

    }

    /**
     * Inserts without checking for an existing listId. updateCacheItem changes an existing row,
     * and getCachedListOptions takes the last row by sno if duplicates exist.
     */
    public void saveCacheItem(HashMap<String, String> values, String accountId) {
        Log.d("calrono", "Calling CacheSync insertCacheItem -> " + values.get("listId"));
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues snippetValues = new ContentValues();
            snippetValues.put("options", values.get("options"));
            snippetValues.put("listId", values.get("listId"));
            snippetValues.put("version", values.get("version"));
            snippetValues.put("accountId", accountId);
            db.insert("CacheList", null, snippetValues);
        } catch (Exception x) {
        	Log.e("calrono", x.toString());
            x.printStackTrace();
        }
    }

    /**
     * Returns the new row id, or -1 when the insert or the map building fails. A repeated id is
     * rejected by the primary key and also gives -1. As a side effect, the caller's report gains
     * modified_on and possibly temporary_report_id.
     */
    public long saveAppReport(JSONObject report, String status, String appId, String accountId) {
        if (accountId == null) {
            accountId = CacheStore.getString(context, "currentAccountId");
        }
        long lastRowId = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues snippetValues = new ContentValues();
            HashMap<String, String> map = buildReportMap(report, appId, status);
            for (String key : map.keySet()) {
                snippetValues.put(key, map.get(key));
            }
            snippetValues.put("accountId", accountId);

            lastRowId = db.insert("AppReports", null, snippetValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastRowId;
    }

    /**
     * Current-account form of getLeaveBalance. It returns the array parsed from the stored text,
     * or the initial empty array when there is no row.
     */
    public JSONArray getLeaveBalance(){
        String queryLeaveBalance = "SELECT data FROM LeaveBalance WHERE accountId=?;";
        SQLiteDatabase database = getWritableDatabase();
        Cursor leaveBalanceCursor = null;
        JSONArray data=new JSONArray();
        try {
            leaveBalanceCursor = database.rawQuery(queryLeaveBalance,
                    new String[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            if (leaveBalanceCursor.moveToFirst()) {
                data=CalronoHelper.parseJsonArray(leaveBalanceCursor.getString(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(leaveBalanceCursor);

        }
        return data;
    }

    /**
     * Deletes every cached conversation of the current account before inserting this one, so one
     * conversation stays cached per account. getCachedConversation returns it only for the
     * matching id.
     */
    public void saveCachedConversation(ArrayList<JSONObject> conversation, String conversationId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String deleteConversationCache = "DELETE FROM CachedConversationMsgs WHERE accountId=?;";
            db.execSQL(deleteConversationCache,
                    new Object[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});

            JSONArray array = new JSONArray();

            for (int i = 0; i < conversation.size(); i++) {
                array.put(conversation.get(i));
            }

            ContentValues values = new ContentValues();
            values.put("conversaton_id", conversationId);
            values.put("conversation", array.toString());
            values.put("accountId", CacheStore.getString(context, "currentAccountId"));
            db.insert("CachedConversationMsgs", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * extended adds extra_info and type, the columns added by the version-24 upgrade. Returns the
     * row id, or -1.
     */
    public long saveBugReport(JSONObject report, boolean extended) {
        long lastRowId = -1;
        try {
            Log.d("calrono", "In saveBugReport");
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("device", report.optString("device"));
            values.put("account", report.optString("account"));
            values.put("user", report.optString("user"));
            values.put("error", report.optString("error"));
            values.put("extras", report.optString("extras"));
            values.put("version", report.optString("version"));
            values.put("time", report.optString("time"));
            values.put("accountId", CacheStore.getString(context, "currentAccountId"));
            if (extended) {
                values.put("extra_info", report.optString("extra_info"));
                values.put("type", report.optString("type"));
            }

            lastRowId = db.insert("BugReports", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastRowId;
    }


    /**
     * Upserts each category by (_id, accountId), with isProductCategoryExists choosing insert or
     * update. The whole category JSON is stored, and getProductCategory parses it back.
     */
    public void saveProductsCategories(JSONArray productCategories, String accountId) {

        if (productCategories != null && productCategories.length() != 0) {
            SQLiteDatabase database = getWritableDatabase();
            for (int i = 0; i < productCategories.length(); i++) {
                JSONObject object = productCategories.optJSONObject(i);

                if (!isProductCategoryExists(object, accountId)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("accountId", accountId);
                    contentValues.put("_id", object.optString("_id"));
                    contentValues.put("category", object.toString());
                    database.insert("productsCategory",null,contentValues);
                } else {
                    String[] whereArgs = {object.optString("_id"), accountId};
                    ContentValues values = new ContentValues();
                    values.put("category", object.toString());
                    database.update("productsCategory", values, "_id=? AND accountId=?", whereArgs);

                }
            }
        }
    }

    /**
     * Returns the parsed array from the first row, or an empty array when there is no row or the
     * query fails.
     */
    public JSONArray getLeaveBalance(String accountId) {
        String sql = "SELECT data FROM LeaveBalance WHERE accountId=?;";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                return CalronoHelper.parseJsonArray(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return new JSONArray();
    }

    /**
     * For each list, clears the DDofflineList rows of the current account whose fieldId is the
     * list's sourceId, then inserts one row per option (_id and name). A list without options
     * throws, and the shared catch stops processing of the lists after it.
     */
    public void saveDdOfflineList(JSONArray dd_lists) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            JSONObject json;
            JSONArray optJson;
            for (int i = 0; i < dd_lists.length(); i++) {
                json = dd_lists.optJSONObject(i);
                db.execSQL("DELETE FROM DDofflineList where fieldId = ? AND accountId=?;", new Object[]{json.optString("sourceId"), (CacheStore.getString(context, "currentAccountId"))});
                optJson = json.optJSONArray("options");
                for (int j = 0; j < optJson.length(); j++) {

                    JSONObject options_json = optJson.optJSONObject(j);

                    ContentValues values = new ContentValues();

                    values.put("_id", options_json.optString("_id"));
                    values.put("fieldId", json.optString("sourceId"));
                    values.put("name", options_json.optString("name"));
                    values.put("accountId", (CacheStore.getString(context, "currentAccountId")));
                    db.insert("DDofflineList", null, values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Without a filter, a plain bound query is used. With a filter, SQLiteQueryBuilder restricts
     * rows to the current account through appendWhere and ANDs the filter in as the selection,
     * with strict mode making the builder check that selection before running it. The column order
     * matches cursorToLeaveJson's manager layout.
     */
    public JSONArray getManagerLeaveInbox(String extraDimensionsFilter) {
        String column_name = "status, leave_reason, user_id, name, applied_on, type, to_date, to_session, from_date, from_session,typeId,duration,profile_pic,version,reject_reason, compensatory_dates ,is_reportee, last_updated_on";
        String sql = null;
        JSONArray result=new JSONArray();
        boolean hasFilter = extraDimensionsFilter!=null &&  !extraDimensionsFilter.equals("");
        if(!hasFilter){
            sql ="SELECT _id, " + column_name + " from ManagerLeaveInbox  WHERE accountId=?;";
        }


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {
            if (hasFilter) {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("ManagerLeaveInbox");
                builder.setStrict(true);
                builder.appendWhere("accountId=");
                builder.appendWhereEscapeString(String.valueOf(CacheStore.getString(context, "currentAccountId")));
                // The column list is split on commas with the surrounding spaces removed, giving
                // 19 names in the same order as the plain query.
                String[] columns = ("_id, " + column_name).trim().split("\\s*,\\s*");
                cursor = builder.query(db, columns, extraDimensionsFilter, null, null, null, null);
            } else {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            }

            if (cursor.moveToFirst()) {
                result = cursorToLeaveJson("ManagerLeaveInbox", cursor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Removes the AppMetaData row whose _id is the first argument, for the given account.
     */
    public void deleteAppMetaData(String feedId,String accountId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{

            String sql = "DELETE FROM AppMetaData WHERE _id=? AND accountId=?;";
            db.execSQL(sql, new Object[]{feedId, accountId});
        }catch(Exception e){
            e.printStackTrace();
        }

    }




    /*****************************************
     *
     * Leave Landing Table
     *
     *****************************************/
    public JSONObject getLeaveLanding(String accountId){

        // Returns the cards object of the account's LeaveLanding row, the last one if there are
        // several. Returns an empty object when there is no row or the text is not JSON, and
        // saveLeaveCards uses that empty case to choose an insert.
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM LeaveLanding WHERE accountId=?", new String[]{String.valueOf(accountId)});
        JSONObject object=new JSONObject();
        String data;
        while (cursor.moveToNext()){
            try {
                data = cursor.getString(cursor.getColumnIndex("cards"));
                object=new JSONObject(data);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return object;
    }

    /**
     * Upserts each feed into offlineFeeds on a background thread. The source column receives the
     * accountId argument and source_id the source argument; hasOfflineFeed and getOfflineFeeds
     * look up that same pair. The accountId column takes the cached current account. modified_on
     * stores seq_id, and createdAt is converted from dd-MM-yyyy HH:mm:ss to yyyy-MM-dd HH:mm:ss so
     * that ordering by the text sorts by time.
     */
    public void saveOfflineFeeds(final JSONArray feeds, final String accountId, final String source) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SimpleDateFormat feedSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                SQLiteDatabase db = getWritableDatabase();
                JSONObject feed;
                // One ContentValues object is reused, but every key is rewritten on each pass, so
                // no value carries over from one feed to the next.
                ContentValues values = new ContentValues();

                try {
                    for (int i = 0; i < feeds.length(); i++) {

                        feed = feeds.optJSONObject(i);
                        if (!hasOfflineFeed(feed.optString("_id"),accountId)) {

                            values.put("feedId", feed.optString("_id"));
                            values.put("data", feed.toString());
                            values.put("type", feed.optString("type"));
                            values.put("source", accountId);
                            values.put("source_id", source);

                            values.put("modified_on", feed.optString("seq_id"));

                            SimpleDateFormat sdfFromServer = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                            // A createdAt that does not parse throws ParseException, which the
                            // outer catch takes, so the later feeds in the batch are not saved.
                            values.put("createdAt", feedSdf.format(sdfFromServer.parse(feed.optString("createdAt"))));
                            values.put("accountId",(CacheStore.getString(context, "currentAccountId")));
                            if(!db.isOpen()){
                                db = getWritableDatabase();
                            }
                            db.insert("offlineFeeds", null, values);

                        }else{
                            values.put("feedId", feed.optString("_id"));
                            values.put("data", feed.toString());
                            values.put("type", feed.optString("type"));
                            values.put("source", accountId);
                            values.put("source_id", source);

                            values.put("modified_on", feed.optString("seq_id"));

                            SimpleDateFormat sdfFromServer = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                            values.put("createdAt", feedSdf.format(sdfFromServer.parse(feed.optString("createdAt"))));
                            values.put("accountId",(CacheStore.getString(context, "currentAccountId")));

                            String whereArgs[]={feed.optString("_id"),(CacheStore.getString(context, "currentAccountId"))};
                            try{
                                if(!db.isOpen()){
                                    db = getWritableDatabase();
                                }
                                db.update("offlineFeeds", values, "feedId=? and accountId=?", whereArgs);

                            }catch(Exception e){
                                e.printStackTrace();
                                Log.d("calrono","ERROR"+e.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Replaces the account's balance row by deleting and then inserting. 'leaveBalance' names the
     * LeaveBalance table because SQLite table names ignore case.
     */
    public void saveLeaveBalance(JSONArray data, String accountId) {
        try {
            String tableName = "leaveBalance";
            deleteAccountRows(tableName, accountId);
            SQLiteDatabase db = this.getWritableDatabase();
            HashMap<String, String> map = new HashMap<>();
            map.put("data", data.toString());
            ContentValues values = new ContentValues();

            Set<String> keys = map.keySet();
            for (String key : keys) {
                values.put(key, map.get(key));
            }

            values.put("accountId", accountId);

            db.insert(tableName, null, values);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same insert-or-update choice as saveLeaveCards. A stored value that is empty or not a JSON
     * array takes the insert path.
     */
    public void saveTeamMembers(String accountId, String teamData)
    {
        ContentValues values = new ContentValues();
        JSONArray previousValues = getTeamMembers(accountId);
        SQLiteDatabase db = this.getWritableDatabase();
        if(previousValues.length() == 0)     {
            ContentValues insertValues = new ContentValues();
            insertValues.put("accountId",accountId);
            insertValues.put("teamMembers", teamData);
            long status =  db.insert("TeamMembers", null,
                    insertValues);
            Log.i("log", "inserted " + status);
        }
        else {
            values.put("accountId",accountId);
            values.put("teamMembers", teamData);
            int status =  db.update("TeamMembers", values, "accountId=?",new String[]{accountId});
            Log.i("log", "updated "+status);
        }
    }

    /**
     * Removes one CacheList entry by listId for the given account.
     */
    public void deleteCacheItem(String feedId, String accountId) {
        Log.d("calrono", "Calling CacheSync delCacheItem listId -> " + feedId);
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String sql = "DELETE FROM CacheList WHERE listId=? AND accountId=?;";
            db.execSQL(sql, new Object[]{feedId, accountId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the account's claims whose status column is 1. Claims with status 0, which
     * syncOfflineReports writes, stay.
     */
    public void deleteClaims(String accountId){
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            int count = db.delete("Claims", "status=? AND accountId=?", new String[]{String.valueOf(1),accountId});
            Log.v("count",""+count);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Lists the distinct leave types of the given leave inbox table for the current account as
     * {_id: typeId, type}. The table name is quoted into the SQL, not bound.
     */
    public JSONArray getDistinctTypes(String table){

        JSONArray jsonData = new JSONArray();
        String sql;
        sql = "SELECT distinct typeId,type FROM '" + table + "' WHERE accountId=?;";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});

            if (cursor.moveToFirst()) {
                do{
                    JSONObject json = new JSONObject();
                    CalronoHelper.putSafe(json,"_id", cursor.getString(0));
                    CalronoHelper.putSafe(json,"type", cursor.getString(1));
                    jsonData.put(json);
                }while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return jsonData;

    }



    /**
     * Stores each report keyed by reportID and the current account. reportStatus goes into the
     * status column, which getOfflineReports(String) filters on for '0'.
     */
    public void saveManagerOfflineReports(JSONArray reportsData, int reportStatus){
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            if(reportsData!=null && reportsData.length()>0){
                JSONObject json;
                for (int i = 0; i < reportsData.length(); i++) {
                    json = reportsData.optJSONObject(i);

                    // Even if there is report stored in table for same reportId, Replace it with latest
                    ContentValues values = new ContentValues();
                    values.put("reportData", json.toString());
                    values.put("reportID", json.optString("_id"));
                    values.put("accountId",(CacheStore.getString(context, "currentAccountId")));
                    values.put("status",reportStatus);


                    db.delete("rmbManagerOfflineReports", "reportID=? AND accountId=?", new String[]{json.optString("_id"), String.valueOf(CacheStore.getString(context, "currentAccountId"))});
                    long row_id=db.insertWithOnConflict("rmbManagerOfflineReports", null, values,SQLiteDatabase.CONFLICT_REPLACE);
                    Log.v("row id ",String.valueOf(row_id));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes all visits of the account.
     */
    public void deleteVisits(String accountId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("visits","accountId = ?",new String[]{accountId});
    }

    /**
     * Returns the action reports of one session after sequence n, oldest first: from n+1 up to and
     * including the first logout whose sequence is above n. With n = 4 and logouts at 3 and 9,
     * rows 5 to 9 come back. If no logout follows n, the subquery is NULL, BETWEEN matches nothing
     * and the result is empty. The first bound account fills the subquery and the second the outer
     * query.
     */
    public JSONArray getPendingActions(String accountId, int actionSequenceNumber) {
        JSONArray actions = new JSONArray();
        String st = " between ";
        String innerQuery = "(select min(actionSequence) from AttendancePendingActions where actionSequence > " + actionSequenceNumber + " AND action = 'logout' AND accountId = ?)";
        String  queryFull = "SELECT actionReport FROM AttendancePendingActions where actionSequence" + st + (actionSequenceNumber + 1) + " AND  " + innerQuery + "   AND accountId = ? ORDER BY actionSequence ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(queryFull, new String[]{String.valueOf(accountId), String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                do{
                    actions.put(CalronoHelper.parseJson(cursor.getString(0)));
                }while(cursor.moveToNext());
            }

            } catch (Exception e) {
            e.printStackTrace();
        }
return actions;
    }

    /**
     * Upserts claims by _id, falling back to temp_id for claims not yet on the server, and
     * CONFLICT_REPLACE makes a repeated id overwrite the stored row. modified_on is turned from
     * dd-MM-yyyy HH:mm:ss into yyyy-MM-dd HH:mm:ss for getClaims' ordering. A modified_on that
     * does not parse throws and ends the loop, so later claims are not saved.
     */
    public void saveClaims(JSONArray reportsData, int reportStatus){
        SimpleDateFormat feedSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SQLiteDatabase db = this.getWritableDatabase();

        try{
            if(reportsData!=null && reportsData.length()>0){
                JSONObject json;
                for (int i = 0; i < reportsData.length(); i++) {
                    json = reportsData.optJSONObject(i);

                    // Even if there is report stored in table for same reportId, Replace it with latest
                    ContentValues values = new ContentValues();
                    String _id = json.optString("_id");
                    if(_id==null || _id.equals("")){
                        _id = json.optString("temp_id");
                    }
                    values.put("_id", _id);
                    values.put("accountId",(CacheStore.getString(context, "currentAccountId")));
                    values.put("report",json.toString());
                    values.put("report_status",json.optString("status"));
                    values.put("status", reportStatus);

                    SimpleDateFormat sdfFromServer = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    values.put("modified_date", feedSdf.format(sdfFromServer.parse(json.optString("modified_on"))));

                    long row_id=db.insertWithOnConflict("Claims", null, values, db.CONFLICT_REPLACE);
                    Log.v("row id ",String.valueOf(row_id));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }




    /**
     * synchronized, as is the getAttendanceHistory(String, int, String, String, String) reader on
     * the same instance, so that reader cannot run between this delete and insert.
     */
    public synchronized void saveAttndHistory(String historyDate, String historyData, int userBreakup, String accountId, String userId, String viewType) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("historyDate", historyDate);
            values.put("historyData", historyData);
            values.put("isUserBreakup", userBreakup);
            values.put("accountId", accountId);
            values.put("user_id", userId);
            values.put("viewType",viewType);
            db.delete("AttndHistoryCache", "historyDate = ? and user_id=? and viewType=?",new String[]{historyDate,userId,viewType});
            db.insertWithOnConflict("AttndHistoryCache", null, values,SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops Dashboards without IF EXISTS, so it throws when the table is absent.
     */
    public void dropDashboards() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE Dashboards");
    }

    /**
     * Removes one cached user from the current account.
     */
    public void deleteUser(String user_id){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM Users where _id = ? AND accountId=?;", new Object[]{user_id, (CacheStore.getString(context, "currentAccountId"))});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the parsed reportData of the account's rmbManagerOfflineReports rows with status
     * '0', the rows saved with reportStatus 0.
     */
    public ArrayList<JSONObject> getOfflineReports(String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<JSONObject> reportsList = new ArrayList<>();
        try{
            Cursor cursorReport = db.rawQuery("SELECT * FROM rmbManagerOfflineReports WHERE accountId = ? and status = '0'", new String[]{String.valueOf(accountId)});
            if(cursorReport!= null && (cursorReport.getCount()>0)) {
                cursorReport.moveToFirst();
                do {
                    JSONObject report = CalronoHelper.parseJson(cursorReport.getString(cursorReport.getColumnIndex("reportData")));
                    reportsList.add(report);
                }while(cursorReport.moveToNext());
                cursorReport.close();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return reportsList;
    }

    /**
     * userId is derived from the account through CalronoHelper.getUserId. synced keeps its default
     * of 0, so getUnsyncedCheckins returns the row until markCheckinsSynced changes it. Returns
     * the row id, or -1.
     */
    public long insertCheckin(String data, String type, String date, String accountId,String _id) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("type", type);
        values.put("date", date);
        values.put("userId", CalronoHelper.getUserId(context,accountId));
        values.put("accountId", accountId);
        values.put("_id", _id);
        SQLiteDatabase db = getWritableDatabase();
        long checkinID;
        try {
            checkinID = db.insert("CheckinTbl", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            checkinID = -1;
        }
        return checkinID;
    }


    /**
     * Removes every userTbl row of the account.
     */
    public void deleteUsersForAccount(String accountId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "DELETE FROM userTbl WHERE accountId=?;";
        try {
            db.execSQL(sql, new Object[]{accountId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces all of the account's rows in the given leave table: one delete, then one insert per
     * item built by buildLeaveRequestMap. They are not in one transaction, and getJSONObject
     * throws for an item that is not an object, so a failure partway leaves the table holding only
     * the items before it.
     */
    public void insertLeaveData(JSONArray data, String tableName, String accountId) {
        try {
            deleteAccountRows(tableName, accountId);
            SQLiteDatabase db = this.getWritableDatabase();

            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                ContentValues values = new ContentValues();
                HashMap<String, String> map = buildLeaveRequestMap(tableName, item);
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    values.put(key, map.get(key));
                }

                values.put("accountId", accountId);

                long row = db.insert(tableName, null, values);
                Log.i("error", "insertLeaveData: Insert operation " + row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null conversation id is ignored and a null message deletes the draft. Otherwise the
     * current account's draft is updated when it exists, or inserted.
     */
    public void saveDraftedMessage(String message,String conversationID){
        if(conversationID == null)
            return;
        if(message==null){
            deleteDraftedMessages(conversationID);
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();

        String sql = "SELECT * FROM DraftedMessages where conversationID =? AND accountId=?;";
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(sql, new String[]{conversationID, String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            if (cursor.moveToFirst()) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("message",message);
                    db.update("DraftedMessages", values, "conversationID=? and accountId=?", new String[]{conversationID, (CacheStore.getString(context, "currentAccountId"))});
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                ContentValues values = new ContentValues();
                values.put("conversationID", conversationID);
                values.put("message",message);
                values.put("accountId", (CacheStore.getString(context, "currentAccountId")));

                db.insert("DraftedMessages", null, values);
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally {
            closeCursor(cursor);
        }
    }

    /**
     * Removes all rmbManagerOfflineReports rows of the account.
     */
    public void deleteOfflineReports(String accountId){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("rmbManagerOfflineReports", "accountId=?", new String[]{accountId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Stores a page of server reports in AppReports and returns them; with fromManager, each
     * item's report sits under 'report'. Drafts are looked up with accountId as the appId key and
     * reloaded for every item, so drafts written for earlier items are seen. A report with a
     * stored draft keeps the draft's saved sub-reports for its leaf nodes, becomes 'draft', and
     * its old row is deleted under both ids before the insert. Other reports are inserted
     * 'online', and their search_matches go only onto the returned copy, after the insert.
     */
    public JSONArray processReports(JSONArray reports,String accountId, String destination, boolean fromManager){
        JSONObject report;
        LinkedHashMap<String,JSONObject> draftReports;
        JSONArray savedReports = new JSONArray();

        for (int i = 0; i < reports.length(); i++) {
            draftReports = getDraftReports(accountId);

            if (fromManager) {
                report = reports.optJSONObject(i).optJSONObject("report");
            } else {
                report = reports.optJSONObject(i);
            }

            if (report != null) {
                String reportStatus = "online";
                if (draftReports != null && draftReports.containsKey(report.optString("_id"))
                        || draftReports.containsKey(report.optString("temporary_report_id"))) {

                    JSONObject draftReport = null;
                    // Prefers the draft stored under _id and falls back to the one stored under
                    // temporary_report_id.
                    if (draftReports.get(draftReports.get(report.optString("_id")) != null ? report.optString("_id") : report.optString("temporary_report_id")) != null) {
                        draftReport = draftReports.get(draftReports.get(report.optString("_id")) != null ? report.optString("_id") : report.optString("temporary_report_id"));
                    }

                    if (draftReport != null) {
                        JSONObject unProcessedReport = extractSavedReports(draftReport, report);
                        if (unProcessedReport != null) {
                            CalronoHelper.putSafe(report, "savedReports", unProcessedReport);
                            reportStatus = "draft";
                        }
                    }

                    deleteReports(report.optString("temporary_report_id"),report.optString("_id"));
                    insertAppReport(report, reportStatus, accountId, destination);

                } else {
                    insertAppReport(report, "online", accountId, destination);
                    if (reports.optJSONObject(i).optJSONArray("search_matches") != null) {
                        CalronoHelper.putSafe(report, "search_matches", reports.optJSONObject(i).optJSONArray("search_matches"));
                    }

                }
                savedReports.put(report);
            }
        }
        return  savedReports;
    }

    /**
     * Plain insert. A second save for the same appId and account breaks the composite primary key
     * and adds nothing; updateMonitors changes an existing row, and hasMonitors tells which one to
     * call.
     */
    public void saveMonitors(String pageId, String accountId, String monitors) {

        if(accountId == null){
            accountId = CacheStore.getString(context, "currentAccountId");
        }
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("appId", pageId);
            values.put("accountId", accountId);
            values.put("monitors", monitors);
            db.insert("monitors", null, values);
        } catch(Exception e) {
            Log.e("calrono", e.toString());
            e.printStackTrace();
        }
    }
	
	/**
	 * radius comes from the geofence's distance field. The location object and its coordinates
	 * array must both exist, or a NullPointerException escapes.
	 */
	public void insertGeofence(JSONObject geofence, String accountId) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", geofence.optString("_id"));
		values.put("name", geofence.optString("name"));
		values.put("radius", geofence.optInt("distance"));
		JSONObject location = geofence.optJSONObject("location");
		values.put("address", location.optString("address"));
		// coordinates are stored as [longitude, latitude]
		JSONArray coordinates = location.optJSONArray("coordinates");
		values.put("latitude", coordinates.optDouble(1));
		values.put("longitude", coordinates.optDouble(0));
		values.put("accountId", accountId);
		try {
			mDb.insert("geofences", null, values);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns how many temp_contacts rows contain query anywhere in search, capped at 100 by the
	 * LIMIT. The table is created first, so a search on a fresh install reads an empty table
	 * instead of failing.
	 */
	public int searchTempContacts(String query, ActionMarker marker) {
		SQLiteDatabase mDb = this.getReadableDatabase();
		createTempContactsTable();
		JSONArray objects = new JSONArray();
		Cursor mCur = mDb.rawQuery("select (report) from temp_contacts where search like ? LIMIT 100 OFFSET 0",
				new String[] { "%" + query + "%" });
		if (mCur.moveToFirst()) {
			do {
				objects.put(CalronoHelper.parseJson(mCur.getString(0)));
			} while (mCur.moveToNext());
			return objects.length();
		}
		return objects.length();
	}
	
	public JSONArray getTripMeterRawData(int filter, String date) {
		// filter 3 also takes low-confidence detections; otherwise relevance is filter % 2
		String datePattern = "%" + date + "%";
		// Examples: filter 1 selects relevant = '1', filter 2 selects '0', and filter 3 adds
		// low-confidence detections to the relevant rows. date is matched anywhere in the
		// timestamp text, so a yyyy-MM-dd fragment selects one day.
		Cursor mCur = filter == 3
				? this.getWritableDatabase().rawQuery(
						"select * from tripMeterRawData where (relevant = '1' OR event = 'Low confidence activity detection') AND timestamp LIKE ?",
						new String[] { datePattern })
				: this.getWritableDatabase().rawQuery(
						"select * from tripMeterRawData where relevant = ? AND timestamp LIKE ?",
						new String[] { String.valueOf(filter % 2), datePattern });
		JSONArray objects = CalronoHelper.cursorToJsonArray(mCur);
		mCur.close();
		return objects;
	}
	
	/**
	 * Replaces the current account's inbox cache: its rows are deleted, then one row is inserted
	 * per item, keyed in conversaton_id by the item's _id. There is no transaction, so a failure
	 * after the delete leaves a partial cache.
	 */
	public void replaceInboxCache(ArrayList<JSONObject> item_arr) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		
		try {
			mDb.execSQL("DELETE FROM MsgsInboxCache WHERE accountId=?;",
					new Object[] { String.valueOf(CacheStore.getString(this.context, "currentAccountId")) });
			
			for (int i=0; i < item_arr.size(); i++) {
				JSONObject item = item_arr.get(i);
				String conversation_id = item.optString("_id");
				ContentValues values = new ContentValues();
				values.put("conversaton_id", conversation_id);
				values.put("inbox_item", item.toString());
				values.put("accountId", CacheStore.getString(this.context, "currentAccountId"));
				mDb.insert("MsgsInboxCache", null, values);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Adds one PendingConversationsMsgs row for each message that carries a temp_id, and each row
	 * holds the whole conversation JSON. deletePendingConversationMessages later removes rows by
	 * that temp_id. A conversation without a messages array throws, and the catch skips it.
	 */
	public void insertPendingConversation(JSONObject conversation, String accountId) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		
		try {
			
			JSONArray msg_arr = conversation.optJSONArray("messages");
			for (int i=0; i < msg_arr.length(); i++) {
				String temp_id = msg_arr.optJSONObject(i).optString("temp_id", null);
				if (temp_id != null) {
					ContentValues values = new ContentValues();
					values.put("temp_id", temp_id);
					values.put("pending_msg", conversation.toString());
					values.put("accountId", accountId);
					mDb.insert("PendingConversationsMsgs", null, values);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same insert-or-update choice as saveLeaveCards, based on whether the stored array is empty.
	 */
	public void saveTopLeaveTakers(String accountId, String topLeaveTakers) {
		ContentValues values = new ContentValues();
		JSONArray top_leave_takers = getTopLeaveTakers(accountId);
		
		SQLiteDatabase mDb = getWritableDatabase();
		if (top_leave_takers.length() == 0) {
			ContentValues values_new = new ContentValues();
			values_new.put("accountId",accountId);
			values_new.put("topLeaveTakers",topLeaveTakers);
			long final_return=mDb.insert("TopLeaveTakers", null, values_new);
			Log.i("log","inserted "+final_return);
		}  else {
			values.put("accountId",accountId);
			values.put("topLeaveTakers",topLeaveTakers);
			long final_return=mDb.update("TopLeaveTakers", values,"accountId=?", new String[]{accountId});
			Log.i("log","updated "+final_return);
		}
	}
	
	/**
	 * Removes one AppReports row by id in the current account.
	 */
	public void deleteAppReports(String key) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		try { 
			mDb.delete("AppReports", "accountId=? and id=?", new String[] { CacheStore.getString(this.context, "currentAccountId"), key });
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the monitors text for the app, or null when none is stored or the query fails.
	 */
	public String getMonitors(String appId, String accountId) {
		if(accountId == null)
		accountId = CacheStore.getString(this.context,"currentAccountId");
		
		String query = "select monitors from monitors where appId = ? AND accountId=?";
		
		SQLiteDatabase dbHelper = this.getWritableDatabase();
		Cursor mCur = null;
		try {
			mCur = dbHelper.rawQuery(query, new String[] { String.valueOf(appId), String.valueOf(accountId) });
			if (mCur.moveToFirst()) {
				return mCur.getString(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(mCur);
		}
		return null;
	}
	
	/**
	 * title is stored as type, text as message, and the third argument as accountId. Returns the
	 * row id, or -1 on failure.
	 */
	public long insertNotification(String title, String text, String location) {

		try {

			SQLiteDatabase mDb = this.getWritableDatabase();
			ContentValues insertValues = new ContentValues();

			HashMap<String, String> maps = buildNotificationMap(title, text,
					location);

			for (String key : maps.keySet()) {
				insertValues.put(key, maps.get(key));
			}

			long insertStatus = mDb.insert("Notifications", null,
					insertValues);
			Log.d("calrono", "insert status: " + insertStatus);
			return insertStatus;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Writes a tripMeterExtraData row without an accountId. cursorToJsonObject later folds rows by
	 * propertyName, and deleteTripMeterExtraData prunes rows by propertyValue.
	 */
	public long storeExtraInfo(String propertyName, String propertyValue) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		ContentValues insertValues = new ContentValues();

		insertValues.put("propertyName", propertyName);
		insertValues.put("propertyValue", propertyValue);

		long rowId = mDb.insert("tripMeterExtraData", null, insertValues);

		Log.d("calrono", "store extra info - " + propertyName
				+ ", at row - " + rowId);

		return rowId;
	}

	/**
	 * Removes one AppReports row by app and id in the current account.
	 */
	public void deleteAppReportsForApp( String appId,String key) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		try { 
			mDb.delete("AppReports", "appId=? and accountId=? and id=?", new String[] { appId, CacheStore.getString(this.context, "currentAccountId"), key });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first account, skipping excludedIds, that has an open attendance session or
	 * unsynced attendance actions, with an errorMessage added from resources. Returns null when no
	 * account blocks. When both conditions apply, the open-session message is the one used.
	 */
	public JSONObject findBlockingAttendanceAccount(Context context, JSONArray accounts, ArrayList<String> excludedIds) {
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.optJSONObject(i);
			String id = account.optString("accountId");
			if (excludedIds.size() > 0 && excludedIds.contains(id)) {
				continue;
			}

			JSONArray pendingActions = getPendingAttendanceActions(id);
			if (isAttendanceActive(id)) {
				CalronoHelper.putSafe(account, "errorMessage",
						context.getString(R.string.logout_from_attendance_warning));
				return account;
			}
			if (pendingActions != null && pendingActions.length() > 0) {
				CalronoHelper.putSafe(account, "errorMessage",
						context.getString(R.string.attendance_offline_action_warning));
				return account;
			}
		}

		return null;
	}
	
	/**
	 * Returns the month's actions from its first login onward, oldest first. month is 1-based and
	 * padded to two digits (3 becomes '03') to equal strftime('%m'). The six arguments bind in
	 * text order: month and year for the outer filter, month, year and account for the subquery,
	 * then the outer account. A month with no login makes the subquery NULL, and nothing is
	 * returned.
	 */
	public JSONArray getAttendanceActionsForMonth(String accountId,
			int month, int year) {
		String mMonth = (month < 10) ? "0" + month : "" + month;
		JSONArray objects = new JSONArray();
		String mYear = String.valueOf(year);
		String mAccountId = String.valueOf(accountId);
		String subQuery = "(select min(actionSequence) from AttendancePendingActions "
				+ "where strftime('%m', actionDate) = ?"
				+ " AND strftime('%Y', actionDate) = ?"
				+ " AND action = 'login' AND accountId = ?)";

		String query = "SELECT actionReport FROM "
				+ "AttendancePendingActions where strftime('%m', actionDate) = ?"
				+ " AND strftime('%Y', actionDate) = ?"
				+ " AND actionSequence >= "
				+ subQuery
				+ " AND accountId = ?"
				+ " ORDER BY actionSequence ASC";

		SQLiteDatabase mDb = this.getWritableDatabase();
		
		try {
			Cursor mCur = mDb.rawQuery(query, new String[] { mMonth, mYear,
					mMonth, mYear, mAccountId, mAccountId });
			
			if (mCur.moveToFirst()) {
				do {
					objects.put(CalronoHelper.parseJson(mCur
							.getString(0)));
				} while (mCur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objects;
		
	}
	
	/**
	 * Adds a new row on each call. getOfflineNotifications joins the rows of the account, and
	 * deleteOfflineNotifications clears them.
	 */
	public void saveOfflineNotifications(JSONArray refresh_notifications) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("data",refresh_notifications.toString());
			values.put("accountId",CacheStore.getString(this.context, "currentAccountId"));
			mDb.insert("offlineNotifications", null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same as storeExtraInfo plus extraData. cursorToJsonObject reads extraData for
	 * battery_percentage and mock_location rows.
	 */
	public long storeExtraInfoWithData(String propertyName,
			String propertyValue, String extraInfo) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		ContentValues insertValues = new ContentValues();

		insertValues.put("propertyName", propertyName);
		insertValues.put("propertyValue", propertyValue);
		insertValues.put("extraData", extraInfo);

		long rowId = mDb.insert("tripMeterExtraData", null, insertValues);

		Log.d("calrono", "store extra info - " + propertyName
				+ ", at row - " + rowId);

		return rowId;
	}
	
	/**
	 * Same insert-or-update choice as saveLeaveCards, based on whether the stored object is empty.
	 */
	public void saveUsersOnLeave(String accountId, String usersOnLeave) {
		ContentValues values = new ContentValues();
		JSONObject users_on_leave = getUsersOnLeave(accountId);
		
		SQLiteDatabase mDb = getWritableDatabase();
		if (users_on_leave.length() == 0) {
			ContentValues values_new = new ContentValues();
			values_new.put("accountId",accountId);
			values_new.put("usersOnLeave",usersOnLeave);
			long final_return=mDb.insert("UsersOnLeave", null, values_new);
			Log.i("log","inserted "+final_return);
		}
		else {
			values.put("accountId",accountId);
			values.put("usersOnLeave",usersOnLeave);
			long final_return=mDb.update("UsersOnLeave", values,"accountId=?", new String[]{accountId});
			Log.i("log","updated "+final_return);
		}
	}
	
	/**
	 * Removes the account's AppRecord and appMetaData rows; other tables keep theirs. Both deletes
	 * share one try, so the second is skipped when the first fails.
	 */
	public void deleteAccountData(String id) {
		
		SQLiteDatabase mDb = this.getWritableDatabase();
		
		String query1 = "DELETE FROM AppRecord WHERE accountId=?;";
		String query2 = "DELETE FROM appMetaData WHERE accountId=?;";
		Object[] args = new Object[] { String.valueOf(id) };
		
		try {
			mDb.execSQL(query1, args);
			mDb.execSQL(query2, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns the reports whose sequence is above ver for the account, in the order SQLite returns
	 * them. ver is concatenated as an int, so only the account is bound.
	 */
	public JSONArray getAttendanceActionsAfterSequence(int ver, String accountId) {
		String query = "select actionReport from AttendancePendingActions where "
				+ "actionSequence > " + ver + " AND accountId = ?";
		SQLiteDatabase mDb = this.getWritableDatabase();
		JSONArray objects = new JSONArray();
		Cursor mCur = mDb.rawQuery(query, new String[] { String.valueOf(accountId) });
		if (mCur.moveToFirst()) {
			do {
				objects.put(CalronoHelper.parseJson(mCur
						.getString(0)));
			} while (mCur.moveToNext());
		}
		return objects;
	}
	
	/**
	 * Returns the current account's cached inbox items as parsed JSON, or an empty list.
	 */
	public ArrayList<JSONObject> getInboxCache() {
		SQLiteDatabase mDb = this.getWritableDatabase();
		Cursor mCur = null;
		ArrayList<JSONObject> msg_list = new ArrayList<JSONObject>();
		
		try {
			
			String query = "SELECT inbox_item FROM MsgsInboxCache WHERE accountId=?;"; 
			
			mCur = mDb.rawQuery(query, new String[] { String.valueOf(CacheStore.getString(this.context, "currentAccountId")) });
			if (mCur.moveToFirst()) {
				do {
					msg_list.add(CalronoHelper.parseJson(mCur.getString(mCur.getColumnIndex("inbox_item"))));
				} while (mCur.moveToNext());
				
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(mCur);
		}
		
		return msg_list;
	}

	/**
	 * Bulk-writes reports into offlineDD_<writeType>_<sch_info _id> in one transaction, tagging
	 * each row with status. The rows are built before the transaction starts, and the time for
	 * each phase is logged. quoteIdentifier double-quotes the table name so unusual characters in
	 * the id stay part of the name.
	 */
	public void insertDdReports(JSONObject sch_info, JSONArray reports, String writeType, String status) {
		OfflineReportMapper reportMapper = new OfflineReportMapper();
		Date prepareStartTime = Calendar.getInstance().getTime();
		List<ContentValues> offlineReportContentValues = reportMapper.buildReportRows(sch_info,reports);
		Date prepareEndTime = Calendar.getInstance().getTime();
		Log.v("syncLogDD", "time taken for prepare "+offlineReportContentValues.size() +" reports "+ formatDuration(prepareStartTime,prepareEndTime,offlineReportContentValues.size()));


		SQLiteDatabase mDb = this.getWritableDatabase();
		mDb.beginTransaction();
		Log.v("syncLogDD", "batch insertion count: " + offlineReportContentValues.size());
		Date sTime = Calendar.getInstance().getTime();
		for (ContentValues row: offlineReportContentValues) {
			row.put("status", status);
			mDb.insert(quoteIdentifier("offlineDD_" + writeType +"_" + sch_info.optString("_id")), null, row);
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		Date endTime = Calendar.getInstance().getTime();
		Log.v("syncLogDD", "time taken for transactions "+ formatDuration(sTime,endTime,offlineReportContentValues.size()));

	}
	
	/**
	 * Returns the row id, or -1 when the insert fails.
	 */
	public long insertVisit(JSONObject visit, String currentAccountId) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		long statusInsert = -1;
		values.put("_id",visit.optString("_id"));
		values.put("geoLocation",visit.toString());
		values.put("accountId", currentAccountId);
		try {
			statusInsert = mDb.insert("visits", null, values);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		}
		return statusInsert;
	}
	
	/**
	 * Wraps a name in double quotes and doubles any inner quote, so a"b becomes "a""b" and SQLite
	 * reads the whole string as one identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Checks sqlite_master for a table of exactly this name.
	 */
	public boolean tableExists(String tableName, SQLiteDatabase mDb) {
		Cursor mCur = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { String.valueOf(tableName) });
		if (mCur.getCount() > 0) {
			mCur.close();
			return true;
		}
		mCur.close();
		return false;
	}
	
	/**
	 * lbl is the app name and info reads '<version label> : <version>'. Entries are sorted by
	 * name.
	 */
	public ArrayList<JSONObject> getAppMetaList(String currentAccountId) {
		SQLiteDatabase mDb = getReadableDatabase();
		
		Cursor mCur = mDb.rawQuery("select appName,version from AppMetaData where accountId = ? order by appName asc", new String[] { String.valueOf(currentAccountId) });
		ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
		
		if (mCur.moveToFirst()) {
			do {
				JSONObject obj = new JSONObject();
				CalronoHelper.putSafe(obj, "lbl", mCur.getString(0));
				CalronoHelper.putSafe(obj, "info", context.getString(R.string.version) + " : "
						+ mCur.getString(1));
				objects.add(obj);
			} while (mCur.moveToNext());
		}
		return objects;
	}
	
	/**
	 * Copies each legacy AttndPendingActions row into AttendancePendingActions during onUpgrade's
	 * case 21. action_time is first normalized to the millisecond pattern, the row keeps its
	 * account, and a serverFlag of 1 becomes synced. A failure stops the copying of the remaining
	 * rows.
	 */
	public void migrateAttndPendingActions(SQLiteDatabase mDb) {
			try {
				Cursor mCur = mDb.rawQuery(
						"select actionReport,serverFlag,accountId from "
								+ "AttndPendingActions", null);
				if (mCur.moveToFirst()) {
					do {

						JSONObject object = CalronoHelper.parseJson(mCur
								.getString(0));
						normalizeActionTime(object);
						String accountId = mCur.getString(2);
						boolean serverFlag = mCur.getInt(1) == 1;
						insertAttendanceAction(mDb, object,
								accountId, serverFlag);
					} while (mCur.moveToNext());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}
	
	/**
	 * Stores a tracking point only when the device uses automatic time. Otherwise it logs
	 * network_time_disabled with the current timestamp to tripMeterExtraData and returns -1. A
	 * repeated docId is refused by the UNIQUE _id column and also returns -1.
	 */
	public long insertContinuousTracking (JSONObject trackingData, String docId, String account) {
		
		boolean isAutoTime = CalronoHelper.isAutoTimeEnabled(context);
		if (!isAutoTime) {
			AppDatabase.getInstance(context).storeExtraInfo(context.getString(R.string.network_time_disabled), BatteryOptimizationHelper.getNowTimestamp());
			return -1;
		}

		if (account == null)
			account = CacheStore.getString(this.context, "currentAccountId");
		
		SQLiteDatabase mDb = getWritableDatabase();
		long status = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("accountId", account);
			values.put("_id",docId);
			values.put("data", trackingData.toString());
			status = mDb.insert("continuousTrackingOffline", null, values);
		} catch (Exception ex) {
			Log.e("calrono", ex.toString());
			ex.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Updates the AppRecord row that matches extras' appId and the account. The 'appId' key
	 * reaches the appid column because SQLite names ignore case. No row is added when none
	 * matches; insertAppRecord does that.
	 */
	public void updateAppRecord(HashMap<String, String> extras,
			String currentAccountId) {
		Log.d("calrono", "AppRecord update");
		SQLiteDatabase mDb = this.getWritableDatabase();
		String appname = extras.get("appname");
		String version = extras.get("version");
		String pages = extras.get("pages");
		String appid = extras.get("appId");
		String status = extras.get("status");
		String displayDetails = extras.get("displayDetails");
		String access=extras.get("access");

		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("pages", pages);
		values.put("appname", appname);
		values.put("appId", appid);
		values.put("status", status);
		values.put("displayDetails", displayDetails);
		values.put("access",access);
		values.put("accountId", currentAccountId);

		String[] args = new String[] { String.valueOf(appid), currentAccountId };
		try {
			mDb.update("AppRecord", values, "appid=? and accountId=?", args);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("calrono", "ERROR" + e.toString());
		}
	}
	
	/**
	 * Empties the listed tables for all accounts, then drops the per-dropdown tables through
	 * dropOfflineDdTables. LeaveLanding is listed in several spellings, which SQLite treats as one
	 * table. The statements share one try, so the first failure skips the rest, including the
	 * dropdown drop.
	 */
	public void clearAllTables() {
		SQLiteDatabase mDb = this.getWritableDatabase();
		String[] clearTableQuery = new String[] {
				"DELETE FROM PushRegId;",
				"DELETE FROM userTbl;",
				"DELETE FROM AppRecord;",
				"DELETE FROM OfflineData;",
				"DELETE FROM offlineReadUnread;",
				"DELETE FROM UpdateManager;",
				"DELETE FROM CacheList;",
				"DELETE FROM CreateAccess;",
				"DELETE FROM OfflineReports;",
				"DELETE FROM CachedReports;",
				"DELETE FROM pushedCachedFeeds;",
				"DELETE FROM CachedFeeds;",
				"DELETE FROM UserLeaveInbox;",
				"DELETE FROM ManagerLeaveInbox;",
				"DELETE FROM LeaveLanding;",
				"DELETE FROM leaveLanding;",
				"DELETE FROM DraftedReportsData;",
				"DELETE FROM AttndPendingActions;",
				"DELETE FROM AttndMonthlyLatestAction;",
				"DELETE FROM AttndHistoryCache;",
				"DELETE FROM AttendancePendingActions;",
				"DELETE FROM rmbOfflineReports;",
				"DELETE FROM DraftedComments;",
				"DELETE FROM DraftedMessages;",
				"DELETE FROM TripMeterInbox",
				"DELETE FROM FeedSno;",
				"DELETE FROM Notifications;",
				"DELETE FROM DDoffline;",
				"DELETE FROM AppMetaData;",
				"DELETE FROM channel;",
				"DELETE FROM groups;",
				"DELETE FROM UserAccounts;",
				"DELETE FROM AppReports;",
				"DELETE FROM OfflineDD;",
				"DELETE FROM monitors;",
				"DELETE FROM continuousTrackingOffline;",
				"DELETE FROM tripMeterV2Tbl;",
				"DELETE FROM tripMeterRawData;",
				"DELETE FROM offlineNotifications;",
				"DELETE FROM geofences;",
				"DELETE FROM visits;",
				"DELETE FROM LeaveLanding;",
				"DELETE FROM TeamMembers;",
				"DELETE FROM OrganizationMembers;",
				"DELETE FROM TopLeaveTakers;",
				"DELETE FROM UsersOnLeave;",
				"DELETE FROM CheckinTbl;"
		};

		try {
			for(String s : clearTableQuery){
				mDb.execSQL(s);
			}
			dropOfflineDdTables();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts the account's cached app metadata rows; 0 on error.
	 */
	public int countAppMetaData(String accountId){
		SQLiteDatabase dbHelper = getReadableDatabase();
		int count = 0;
		try {
			Cursor mCur = dbHelper.rawQuery("select count(appName) from AppMetaData where accountId = ?", new String[] { String.valueOf(accountId) });
			if(mCur.moveToFirst()){
				count = mCur.getInt(0);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return count;
	}

	/**
	 * 
	 * Get the Notification Counts from NotificationCount Table for given
	 * accountId
	 */
	public int getNotificationCount(String accountId) {
		// Returns 0 when the account has no row. A null accountId falls back to the current
		// account.
		int count = 0;
		if (accountId == null) {
			accountId = CacheStore.getString(context, "currentAccountId");
		}
		String selectQuery = "SELECT count FROM NotificationCount WHERE accountId=?;";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(accountId) });
		try {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return count;
	}

	/**
	 * 
	 * To mark the pending attendance actions synced after the server's
	 * response
	 */
	public void markAttendanceSynced(JSONArray results, String accountId) {
		// For each server result, exist true only marks the matching action as synced. Otherwise
		// the stored report is replaced by the server's attendance object and also marked synced.
		// Rows are matched by action_sequence and account. A result without an attendance object
		// throws, and only that item is skipped.
		if (results != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			for (int i = 0; i < results.length(); i++) {
				try {
					JSONObject result = results.optJSONObject(i);
					if (result != null) {
						if (result.optBoolean("exist")) {
							ContentValues values = new ContentValues();
							values.put("synced", 1);
							String[] args = { String.valueOf(result.optInt("action_sequence")), accountId };
							int updateValue = db.update("AttendancePendingActions", values,
									"actionSequence=? AND accountId=?", args);
							Log.v("AttndTest", "exist true");
							Log.v("AttndTest", "updated rows - " + String.valueOf(updateValue));
						} else {
							ContentValues values = new ContentValues();
							values.put("actionReport", result.optJSONObject("attendance").toString());
							values.put("synced", 1);
							String[] args = { String.valueOf(result.optInt("action_sequence")), accountId };
							int updateRes = db.update("AttendancePendingActions", values,
									"actionSequence=? AND accountId=?", args);
							Log.v("AttndTest", "updated rows");
							Log.v("AttndTest", String.valueOf(updateRes));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Delete the tripMeterRawData rows older than two days
	public void deleteOldRawData(String accountId) {
		// The cutoff is the yyyy-MM-dd date two days back. Timestamps are compared as text, so a
		// timestamp on the cutoff day (the cutoff followed by a time) sorts after it and is kept,
		// while earlier days are deleted.
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "timestamp < ? AND accountId = ?";
		String[] args = { CalronoHelper.formatDateTime(new DateTime().minusDays(2), "yyyy-MM-dd"), accountId };
		int deletedRows = db.delete("tripMeterRawData", where, args);
		Log.v("calrono", String.valueOf(deletedRows));
	}

	// Insert Raw data to tripMeterRawData table
	public long insertTripMeterRawData(String activity, Location location, String accountId, String event,
			String timeStamp, boolean relevant, int interval, JSONObject speedData) {
		// A null or empty accountId falls back to the current account. A null location leaves
		// latitude, longitude and accuracy NULL. A null speedData throws inside the try, and 0,
		// the initial id, is returned; a failed insert itself returns -1.
		if (accountId == null || accountId.equals("")) {
			accountId = CacheStore.getString(context, "currentAccountId");
		}
		SQLiteDatabase db = this.getWritableDatabase();

		long id = 0;
		try {
			ContentValues values = new ContentValues();
			if (location != null) {
				values.put("latitude", location.getLatitude());
				values.put("longitude", location.getLongitude());
				values.put("accuracy", location.getAccuracy());
			}
			values.put("activity", activity);
			values.put("event", event);
			values.put("timestamp", timeStamp);
			values.put("relevant", relevant ? 1 : 0);
			values.put("accountId", accountId);
			values.put("interval", interval);
			values.put("speed", speedData.optDouble("speed"));
			values.put("distance", speedData.optDouble("distance"));

			id = db.insert("tripMeterRawData", null, values);
		} catch (Exception e) {
			Log.e("calrono", e.toString());
			e.printStackTrace();
		}

		return id;
	}

	// Insert trip meter data to tripMeterV2Tbl table
	public long insertTripMeter(JSONObject tripDetails, String accountId, String fetchedDate) {
		// fetchedDate is converted from dd-MM-yyyy HH:mm:ss to yyyy-MM-dd, the form that
		// getTripMeterData, hasTripMeterData and deleteOldTripMeters compare against.
		if (accountId == null) {
			accountId = CacheStore.getString(context, "currentAccountId");
		}
		fetchedDate = CalronoHelper.reformatDateStr(fetchedDate, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd");
		SQLiteDatabase db = this.getWritableDatabase();

		long id = 0;
		try {
			id = db.insert("tripMeterV2Tbl", null, buildEntryValues(tripDetails, accountId, fetchedDate));
		} catch (Exception e) {
			Log.e("calrono", e.toString());
			e.printStackTrace();
		}

		return id;
	}

	// Get trip meter extra data from tripMeterExtraData table
	public JSONObject getTripMeterExtraData() {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query("tripMeterExtraData", null, null, null, null, null, null);
		JSONObject data = cursorToJsonObject(cursor);
		cursor.close();

		return data;
	}

	// To update CheckinsData by accountID to ensure that the checkins data is
	// synced
	public void markCheckinsSynced(String accountId, JSONArray result) {
		// Only results with exists false mark their unsynced row, matched by temp_id as _id, as
		// synced. Results with exists true leave their rows untouched.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("synced", 1);

		if (result != null && result.length() > 0) {
			for (int i = 0; i < result.length(); i++) {
				if (!result.optJSONObject(i).optBoolean("exists")) {
					String[] args = { accountId, "0", result.optJSONObject(i).optString("temp_id") };

					try {
						db.update("CheckinTbl", values, "accountId=? and synced =? and _id = ?", args);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// Delete cached attendance history; the month view (0) clears from
	// historyDate to the end of its month
	public void deleteAttendanceHistory(int viewtype, String userId, String accountId, String historyDate) {
		SQLiteDatabase db = this.getWritableDatabase();

		// In the month view historyDate must be yyyy-MM-dd. For example, day 10 of a 30-day month
		// deletes the cached days 10 to 30 for that user and account.
		if (viewtype == 0) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				Calendar cal = Calendar.getInstance();
				cal.setTime(sdf.parse(historyDate));

				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.setTime(sdf.parse(historyDate));
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

				String query = "delete from AttendanceHistoryCache where viewType = " + viewtype
						+ " AND accountId = ? AND user_id = ? AND historyDate BETWEEN ? AND ?";
				db.execSQL(query, new Object[] { String.valueOf(accountId), String.valueOf(userId), historyDate,
						sdf.format(cal.getTime()) });
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else {
			String where = "accountId=? AND viewType=? AND user_id=? AND historyDate=?";
			String[] args = { accountId, String.valueOf(viewtype), userId, historyDate };

			db.delete("AttendanceHistoryCache", where, args);
		}
	}

	// To save the retreived users data from server
	public void saveUsersAsync(final JSONObject object) {
		// Inserts without checking for an existing _id, so repeated saves add rows; getUser
		// returns the last of them.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					SQLiteDatabase db = AppDatabase.this.getWritableDatabase();
					ContentValues values = new ContentValues();
					HashMap<String, String> usersData = buildIdDataMap(object);
					for (String key : usersData.keySet()) {
						values.put(key, usersData.get(key));
					}
					values.put("accountId", CacheStore.getString(context, "currentAccountId"));
					db.insert("Users", null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	// To save a user row to userTbl
	public void insertUser(Map<String, String> user) {
		// Inserts one userTbl row built by createUserValues; errors are printed.
		ContentValues values = createUserValues(user);
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.insert("userTbl", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// To save the report rows to its offlineDD table
	public void insertOfflineData(JSONObject report, JSONArray ddKeys, String parentId, String status) {
		// Rewrites a dropdown's rows in offlineDD_<parentId>_<report _id>. Rows with the same ids
		// are deleted, then the mapper's rows are inserted with status, all in one transaction.
		// The transaction is marked successful after the try, so rows written before an exception
		// still commit, and the failure is reported through AppUtils.reportAnomaly.
		OfflineReportMapper mapper = new OfflineReportMapper();
		List<ContentValues> formattedValues = mapper.buildReportRows(report, ddKeys);

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		try {
			deleteOfflineDdRows(report, ddKeys, parentId, db);

			for (ContentValues value : formattedValues) {
				value.put("status", status);
				db.insert(quoteIdentifier("offlineDD_" + parentId + "_" + report.optString("_id")), null, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.reportAnomaly(context, e, report);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// To get a report from the offlineDD table by its id or temporary id
	public JSONObject getOfflineDdReport(String ddId, String parentId, String tempId, String reportId) {
		// Returns the first row whose id equals reportId or tempId, or null. A missing table is
		// caught and also gives null.
		String tableName = quoteIdentifier("offlineDD_" + parentId + "_" + ddId);
		Cursor cursor = null;
		try {
			cursor = this.getWritableDatabase().rawQuery("select report from " + tableName + " where id = ? OR id = ?;",
					new String[] { String.valueOf(reportId), String.valueOf(tempId) });
			if (cursor.moveToFirst()) {
				return CalronoHelper.parseJson(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	// To get the offline data of a field of an app
	public JSONArray getOfflineDdData(String appId, String fieldId) {
		// Returns the stored data array for the app field in the current account, or an empty
		// array.
		String query = "SELECT data FROM OfflineDD where appId = ? and fieldId = ? AND accountId=?;";
		String[] args = { String.valueOf(appId), String.valueOf(fieldId),
				String.valueOf(CacheStore.getString(context, "currentAccountId")) };
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, args);
			if (cursor.moveToFirst()) {
				JSONArray data = CalronoHelper.parseJsonArray(cursor.getString(0));
				if (data != null) {
					return data;
				}
				return new JSONArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return new JSONArray();
	}

	// Update to CacheList table by AccountId
	public void updateCacheItem(HashMap<String, String> values, String accountId) {
		// Updates the CacheList row for values' listId in the account. Nothing is inserted when no
		// row matches.
		Log.d("calrono", "Calling CacheSync updateCacheItem -> " + values.get("listId"));
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("options", values.get("options"));
			newValues.put("listId", values.get("listId"));
			newValues.put("version", values.get("version"));
			String where = "listId=? AND accountId=?";
			String[] args = { String.valueOf(values.get("listId")), accountId };
			db.update("CacheList", newValues, where, args);
		} catch (Exception e) {
			Log.e("calrono", e.toString());
			e.printStackTrace();
		}
	}

	// To Update the AppMetaData table values according to appId, version,
	// metaData and appName
	public void updateAppMetaData(HashMap<String, String> values, String accountId) {
		// Rewrites the AppMetaData row for values' _id and the account. 'appMetaData' reaches the
		// AppMetaData table because table names ignore case.
		Log.d("calrono", "AppMetaData update");
		SQLiteDatabase db = this.getWritableDatabase();
		String appName = values.get("appName");
		String version = values.get("version");
		String metaData = values.get("metaData");
		String appId = values.get("_id");

		ContentValues newValues = new ContentValues();
		newValues.put("version", version);
		newValues.put("metaData", metaData);
		newValues.put("appName", appName);
		newValues.put("_id", appId);
		newValues.put("accountId", accountId);
		String where = "_id=? and accountId=?";
		String[] args = { String.valueOf(appId), accountId };

		try {
			db.update("appMetaData", newValues, where, args);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("calrono", "DB Error! " + e.toString());
		}

	}

	// To get geofence locations
	public JSONArray getGeofences(String accountId) {
		// Rebuilds coordinates in [longitude, latitude] order, the reverse of the column order,
		// matching what insertGeofence reads. radius comes back as a string.
		JSONArray geofences = new JSONArray();
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = { "_id", "name", "latitude", "longitude", "radius", "address" };
		Cursor cursor = db.query("geofences", columns, "accountId = ?", new String[] { accountId }, null, null,
				null);
		try {
			if (cursor.moveToFirst()) {
				do {
					JSONObject geofence = new JSONObject();
					CalronoHelper.putSafe(geofence, "_id", cursor.getString(0));
					CalronoHelper.putSafe(geofence, "name", cursor.getString(1));

					JSONArray coordinates = new JSONArray();
					try {
						coordinates.put(cursor.getDouble(3)); // longitude
						coordinates.put(cursor.getDouble(2)); // latitude
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CalronoHelper.putSafe(geofence, "coordinates", coordinates);
					CalronoHelper.putSafe(geofence, "radius", cursor.getString(4));
					CalronoHelper.putSafe(geofence, "address", cursor.getString(5));
					geofences.put(geofence);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return geofences;
	}

	// To get the removed or offline contacts to sync
	public JSONArray getContactsToSync(boolean removed) {
		// Reads the Contacts table that onUpgrade's case 14 rebuilds, returning the current
		// account's rows as {report, appId}.
		String query;
		if (removed) {
			query = "Select report, appId from Contacts where status='removed' AND accountId=?";
		} else {
			query = "Select report, appId from Contacts where status='offline' AND accountId=?";
		}
		String[] args = { String.valueOf(CacheStore.getString(context, "currentAccountId")) };
		JSONArray contacts = new JSONArray();
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			Cursor cursor = db.rawQuery(query, args);
			if (cursor.moveToFirst()) {
				do {
					JSONObject contact = new JSONObject();
					CalronoHelper.putSafe(contact, "report", CalronoHelper.parseJson(cursor.getString(0)));
					CalronoHelper.putSafe(contact, "appId", cursor.getString(1));
					contacts.put(contact);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contacts;
	}

	// To get the rmb manager offline reports of the account
	public ArrayList<JSONObject> getRmbManagerOfflineReports(String accountId) {
		// Returns all of the account's manager offline reports, each with its status column added
		// as sync_status.
		SQLiteDatabase db = this.getWritableDatabase();

		ArrayList<JSONObject> offlneReportsList = new ArrayList<JSONObject>();

		String query = "SELECT * FROM rmbManagerOfflineReports WHERE accountId = ?";

		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(accountId) });
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String report = cursor.getString(cursor.getColumnIndex("reportData"));
						int status = cursor.getInt(cursor.getColumnIndex("status"));
						JSONObject reportObj = CalronoHelper.parseJson(report);
						CalronoHelper.putSafe(reportObj, "sync_status", status);
						offlneReportsList.add(reportObj);

					} while (cursor.moveToNext());
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return offlneReportsList;
	}

	// To Merge the reports and online and offline mode
	public void mergeReports(JSONArray results, String appId, String accountId) {
		// Writes a page of server reports into AppReports without losing local work. A report with
		// a local draft is reinserted carrying the draft's saved sub-reports for its leaf nodes
		// and becomes 'draft'; its old row is first deleted under both ids. A report without a
		// draft is inserted 'online' unless an 'offline' row with the same _id exists, so unsent
		// local edits stay in place.
		if (accountId == null) {
			accountId = CacheStore.getString(context, "currentAccountId");
		}
		SQLiteDatabase db = this.getWritableDatabase();
		LinkedHashMap<String, JSONObject> draftReports = getDraftReports(appId);
		LinkedHashMap<String, JSONObject> analyticMode = getOfflineReports2(appId);
		try {
			ContentValues values = new ContentValues();
			JSONObject result = null;
			for (int i = 0; i < results.length(); i++) {
				result = results.optJSONObject(i);
				if (draftReports.containsKey(result.optString("_id"))
						|| draftReports.containsKey(result.optString("temporary_report_id"))) {
					// the report has a local draft
					String status = "online";
					JSONObject draftReport = null;
					if (draftReports.get(result.optString("_id")) != null) {
						draftReport = draftReports.get(result.optString("_id"));
					} else {
						draftReport = draftReports.get(result.optString("temporary_report_id"));
					}
					if (draftReport != null) {
						JSONObject unsavedValues = extractSavedReports(draftReport, result);
						if (unsavedValues != null) {
							CalronoHelper.putSafe(result, "savedReports", unsavedValues);
							status = "draft";
						}
					}
					// Delete the old report
					deleteReports(result.optString("temporary_report_id"), result.optString("_id"));
					// insert the new report
					insertAppReport(result, status, appId, accountId);
				} else {
					if (!analyticMode.containsKey(result.optString("_id"))) {
						String status = "online";
						insertAppReport(result, status, appId, accountId);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// To insert a report to AppReports according to report, appId
	// and accountId
	public long insertAppReport(JSONObject report, String status, String appId, String accountId) {
		// Returns the row id, or -1. An id already present hits the primary key and gives -1,
		// which is why callers delete by both ids before re-inserting.
		SQLiteDatabase db = this.getWritableDatabase();
		if (accountId == null) {
			accountId = CacheStore.getString(context, "currentAccountId");
		}
		try {
			ContentValues values = new ContentValues();
			HashMap<String, String> params = buildOfflineReportMap(report, appId, status);
			for (String key : params.keySet()) {
				values.put(key, params.get(key));
			}
			values.put("accountId", accountId);
			return db.insert("AppReports", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	// To get the reports of an app that are not removed, newest first
	public JSONArray getAppReports(String appId, String accountId) {
		// Drafts are flagged with draftReport = true and removed rows are hidden. Ordering uses
		// the yyyy-MM-dd HH:mm:ss modified_on text, newest first.
		if (accountId == null) {
			accountId = CacheStore.getString(context, "currentAccountId");
		}
		String query = "select report,status from AppReports where appId = ? AND accountId=?"
				+ " AND status != 'removed' ORDER BY (modified_on) DESC";
		String[] args = { String.valueOf(appId), String.valueOf(accountId) };
		JSONArray reports = new JSONArray();
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, args);
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(1) != null && cursor.getString(1).equals("draft")) {
						JSONObject draft = CalronoHelper.parseJson(cursor.getString(0));
						CalronoHelper.putSafe(draft, "draftReport", Boolean.TRUE);
						reports.put(draft);
					} else
						reports.put(CalronoHelper.parseJson(cursor.getString(0)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return reports;
	}

	// To update the status of a particular report
	public void updateAppReportStatus(JSONObject report, String newStatus) {
		// Updates each non-removed row stored under the report's _id or temporary id. For the
		// status 'removed' only the status changes, so the stored JSON stays as it was; other
		// statuses also store the new JSON. This update does not touch rows that are already
		// removed.
		SQLiteDatabase db = this.getWritableDatabase();
		String id = report.optString("_id");
		String tempId = report.optString("temporary_report_id");
		ContentValues cValues = new ContentValues();
		if (!newStatus.equals("removed")) {
			cValues.put("report", report.toString());
		}
		cValues.put("status", newStatus);
		String whereClause = "(id=? or id=?) and status!=?";
		String[] whereArgs = { id, tempId, "removed" };
		try {
			int numRows = db.update("AppReports", cValues, whereClause, whereArgs);
			Log.v("calrono", "" + numRows);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("calrono", "ERROR" + e.toString());
		}
	}

	// To get Claims according to the accountId
	public ArrayList<JSONObject> getClaims(String accountId) {
		// Drafted claims come first, then Failed, then the rest, each group with the newest
		// modified_date first. Each claim carries its status column as sync_status.
		SQLiteDatabase db = this.getWritableDatabase();

		ArrayList<JSONObject> offlneReportsList = new ArrayList<JSONObject>();

		String query = "SELECT * FROM Claims WHERE accountId = ?"
				+ " order by case report_status when 'Drafted' then 1 when 'Failed' then 2 else 3 "
				+ "end ASC, modified_date DESC ";

		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(accountId) });
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String report = cursor.getString(cursor.getColumnIndex("report"));
						int status = cursor.getInt(cursor.getColumnIndex("status"));
						JSONObject reportObj = CalronoHelper.parseJson(report);
						CalronoHelper.putSafe(reportObj, "sync_status", status);
						offlneReportsList.add(reportObj);
					} while (cursor.moveToNext());
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return offlneReportsList;
	}

	/**
	 * Builds its query through buildOfflineQuery, passing accountId as the table's first id part,
	 * historyDate as the raw condition and viewtype as the row offset, so viewtype 10 skips ten
	 * rows. Returns the parsed report column of each row.
	 */
	public JSONArray getAttendanceHistory(JSONObject account, String accountId, String userId, String historyDate,
			int viewtype) {
		SQLiteDatabase db = this.getReadableDatabase();
		JSONArray reports = new JSONArray();
		String query;

		query = buildOfflineQuery(account, accountId, userId, historyDate, viewtype);

		// The search text (userId here) is bound to the query's one parameter when it is not
		// blank. Column 1 holds the report JSON.
		Cursor cursor = db.rawQuery(query, userId != null && !userId.trim().equals("") ? new String[]{userId} : null);
		if (cursor.moveToFirst()) {
			do {
				JSONObject obj = CalronoHelper.parseJson(cursor.getString(1));
				reports.put(obj);
			} while (cursor.moveToNext());
		}
		return reports;
	}

	/**
	 * Null actions are ignored; otherwise one AttendancePendingActions row is inserted through
	 * buildActionValues.
	 */
	public void insertAttendanceAction(SQLiteDatabase db, JSONObject attendanceAction, String accountId, boolean synced) {
		if (attendanceAction != null) {
			try {
				db.insert("AttendancePendingActions", null, buildActionValues(attendanceAction, accountId, synced));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    private static AppDatabase mAppDatabase;


    /**
     * Maps '<accountId>_<_id>', taken from each dd JSON (the same pair that names its offlineDD
     * table), to {dd, pagination}, across all accounts.
     */
    public HashMap<String, JSONObject> getOfflineDropdowns() {
        String query = "select dd,pagination from offlineDropdownMeta";

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        HashMap<String, JSONObject> ret = new HashMap<>();
        if (cursor.moveToFirst()) {
            do {
                JSONObject tmpData = new JSONObject();
                JSONObject dd = CalronoHelper.parseJson(cursor.getString(0));
                JSONObject pagination = CalronoHelper.parseJson(cursor.getString(1));

                CalronoHelper.putSafe(tmpData, "dd", dd);
                CalronoHelper.putSafe(tmpData, "pagination", pagination);


                ret.put(dd.optString("accountId") + "_" + dd.optString("_id"), tmpData);

            } while (cursor.moveToNext());
        }

        return ret;
    }

    /**
     * Copies each map entry into the column of the same name and adds accountId. An unknown column
     * makes the insert fail and return -1.
     */
    public void insertAppRecord(HashMap<String, String> details, String accountId) {
        try {

            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            Iterator<String> keys = details.keySet().iterator();
            while (keys.hasNext()) {
                String column = keys.next();
                values.put(column, details.get(column));
            }
            values.put("accountId", accountId);

            db.insert("AppRecord", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background update of a claim row found by temp_id or _id. When the claim now has a server
     * _id, the row's _id key is switched to it, so a claim first saved under its temp_id continues
     * under the server id. A modified_on that does not parse stops the update.
     */
    public void updateClaimStatus(JSONObject reportJSON, int isOffline) {

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... voids) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                SQLiteDatabase db = getWritableDatabase();
                try {

                    ContentValues values = new ContentValues();
                    values.put("_id", reportJSON.optString("_id").equals("") ? reportJSON.optString("temp_id") : reportJSON.optString("_id"));
                    values.put("report", reportJSON.toString());
                    values.put("report_status", reportJSON.optString("status"));
                    values.put("status", isOffline);
                    values.put("modified_date", simpleDateFormat.format(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).parse(reportJSON.optString("modified_on"))));
                    int rowAffected = db.update("Claims", values, "_id=? or _id=?", new String[]{reportJSON.optString("temp_id"), reportJSON.optString("_id")});
                    Log.v("count", rowAffected + "");


                } catch (Exception e) {
                    Log.e("calrono", e.toString());
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }

    /**
     * isSessionData becomes the synced flag of each inserted action, so with true those rows are
     * left out of getPendingAttendanceActions.
     */
    public void insertPendingActions(JSONArray actions, String currentAccountId, boolean isSessionData) {
        if (actions != null) {
            try {
                for (int i = 0; i < actions.length(); i++) {
                    insertPendingAction(actions.optJSONObject(i), currentAccountId, isSessionData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored dd JSON for the dropdown and account, or null.
     */
    public JSONObject getOfflineDropdown(String ddId, String accountId) {
        String query = "select dd from offlineDropdownMeta where accountId=? AND ddId =?";

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(accountId), String.valueOf(ddId)});
        if (cursor.moveToFirst()) {
            return CalronoHelper.parseJson(cursor.getString(0));
        }

        return null;
    }

    /**
     * True when the account has any AttendancePendingActions row, synced or not.
     */
    public boolean hasPendingAttendanceActions(String accountId) {
        String selectQuery = "SELECT actionReport FROM AttendancePendingActions where accountId = ?";
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(accountId)});
            if (c.moveToFirst()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Re-inserts one dropdown entry into the table named by its stored meta. The meta's dd becomes
     * insertOfflineData's report, giving offlineDD_<accountId>_<ddId>, and the entry's rows are
     * replaced.
     */
    public void refreshDropdownInBackground(String ddId, String accountId, JSONObject dropdown, String source) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... voids) {
                JSONArray dropdowns = new JSONArray();
                dropdowns.put(dropdown);
                JSONObject offlineDropdown = getOfflineDropdown(ddId, accountId);
                insertOfflineData(offlineDropdown, dropdowns, accountId, source);
                return null;
            }
        }.execute();


    }

    /**
     * Deletes the matching cached history (a month range for view 0) before inserting, so repeated
     * fetches do not pile up rows. A failed insert shows toasts naming whichever of user, account
     * or date is blank.
     */
    public void insertAttendanceHistory(Context context, JSONObject historyData, String accountID, String userID, String dateTime, int historyType) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            long result = 0;
            if (historyData != null) {
                deleteAttendanceHistory(historyType, userID, accountID, dateTime);
                result = db.insert("AttendanceHistoryCache", null, buildHistoryValues(historyData, accountID, userID, dateTime, historyType));
                Log.v("calrono", String.valueOf(result));

                if (result < 0) {
                    if (userID == null || userID.equals("")) {
                        Toast.makeText(context, userID + " error in user id ", Toast.LENGTH_SHORT).show();
                    }

                    if (accountID == null || accountID.equals("")) {
                        Toast.makeText(context, accountID + " error in account id ", Toast.LENGTH_SHORT).show();
                    }

                    if (dateTime == null || dateTime.equals("")) {
                        Toast.makeText(context, dateTime + " error in date ", Toast.LENGTH_SHORT).show();
                    }
                    Toast.makeText(context, "Error while insertion", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes, in the background, the rows of offlineDD_<fieldId>_<appId> whose id is either given
     * value.
     */
    public void deleteOfflineDropdown(String appId, String fieldId, String offlineID, String id) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... voids) {
                SQLiteDatabase db = getWritableDatabase();
                try {
                    db.delete("offlineDD_" + fieldId + "_" + appId, "(id=? or id=?)", new String[]{id, offlineID});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();


    }




    /**
     * Returns the raw points whose timestamp text contains tripMeterId, from any account.
     */
    public JSONArray getTripMeterData(String tripMeterId, String accountId) {
        if (accountId == null) {
            accountId = CacheStore.getString(context, "currentAccountId");
        }

        String query = "select * from tripMeterRawData where timestamp LIKE ?";
        SQLiteDatabase d = getWritableDatabase();
        Cursor cursor = d.rawQuery(query, new String[]{"%" + tripMeterId + "%"});
        JSONArray recordArray = CalronoHelper.cursorToJsonArray(cursor);
        closeCursor(cursor);
        return recordArray;

    }


    /**
     * Returns {dd, pagination} for one dropdown, or null when it has no meta row.
     */
    public JSONObject getDropdownWithPagination(String ddId, String accountId) {
        String query = "select dd,pagination from offlineDropdownMeta where accountId=? AND ddId =?";

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(accountId), String.valueOf(ddId)});
        JSONObject ret = null;
        if (cursor.moveToFirst()) {
            ret = new JSONObject();

            CalronoHelper.putSafe(ret, "dd", CalronoHelper.parseJson(cursor.getString(0)));
            CalronoHelper.putSafe(ret, "pagination", CalronoHelper.parseJson(cursor.getString(1)));


        }

        return ret;
    }






    /**
     * True when a productsCategory row exists for the product's _id and the account; a query error
     * gives false.
     */
    public boolean isProductCategoryExists(JSONObject data, String currentAccountId){
        String query = "select category from productsCategory where _id = ? and accountId = ?";
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (!db.isOpen()) {
            db = getWritableDatabase();
        }
        boolean isAvailable = false;
        try {

            cursor = db.rawQuery(query, new String[]{data.optString("_id"), String.valueOf(currentAccountId)});
            isAvailable =  (cursor.moveToFirst());
        } catch (Exception e) {

        } finally {
            closeCursor(cursor);
        }

        return  isAvailable;
    }


    /**
     * Stores the pagination JSON on the dropdown's meta row; errors are printed.
     */
    public void updateDropdownPagination(String accountId, String ddId, JSONObject pagination) {
        try {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = getWritableDatabase();
            values.put("pagination", pagination.toString());

            String where = "accountId=? AND ddId=?";
            db.update("offlineDropdownMeta", values, where, new String[]{accountId, ddId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the row id, or -1 for a null object or a failed insert. isSessionData becomes the
     * synced flag.
     */
    public long insertPendingAction(JSONObject object, String metaDataId, boolean isSessionData) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (object != null) {
                return db.insert("AttendancePendingActions", null, buildActionValues(object, metaDataId, isSessionData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Returns the stored visit objects of the account, leaving out rows that parse to an empty
     * object.
     */
    public JSONArray getVisitGeoLocations(String accountId) {
        JSONArray geoLocations = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("visits", new String[]{"geoLocation"}, "accountId = ?", new String[]{accountId}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject geo = CalronoHelper.parseJson(cursor.getString(0));
                    if (geo.length() > 0) {
                        geoLocations.put(geo);
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return geoLocations;
    }


    /**
     * type is matched against the source column and componentId against source_id. The 'all' and
     * 'wall' types sort by modified_on (the feed's seq_id), the rest by createdAt, newest first.
     */
    public JSONArray getOfflineFeeds(String type, String componentId, String accountId) {
        JSONArray offlineFeeds = new JSONArray();

        String query = "select data from offlineFeeds where source = ? and source_id = ?  AND accountId=? ORDER BY createdAt DESC;";
        if (type.equals("all") || type.equals("wall")) {
            query = "select data from offlineFeeds where source = ? and source_id = ?  AND accountId=? ORDER BY modified_on DESC;";
        }
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = null;
        try {

            cursor = sqLiteDatabase.rawQuery(query, new String[]{type, String.valueOf(componentId), String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                do {
                    offlineFeeds.put(CalronoHelper.parseJson(cursor.getString(0)));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }


        return offlineFeeds;
    }

    /**
     * True when OfflineDD has data for the app field in the current account.
     */
    public boolean hasOfflineDropdown(String appId, String fieldId) {
        String selectQuery = "SELECT data FROM OfflineDD where appId = ? and fieldId = ? AND accountId=?;";
        String accountId = CacheStore.getString(context, "currentAccountId");
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(appId), String.valueOf(fieldId), String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return false;
    }


    // Stores each product with its summary field values as separate columns
    public void saveProductSummaries(JSONArray products, JSONArray summary_fields) {

        // Same column mapping as buildSummaryList, but the rows go through updateProducts, so only
        // products already in kurvz_Products change.
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        for (int i = 0; i < products.length(); i++) {

            JSONObject product = products.optJSONObject(i);
            FieldValueConverter fieldValueConverter = new FieldValueConverter("summary_fields");

            HashMap<String, String> pro = new HashMap<>();
            pro.put("_id", product.optString("_id"));
            pro.put("product", product.toString());

            JSONObject categoryByProduct = product.optJSONObject("category");

            for (int j = 0; j < summary_fields.length(); j++) {
                String val = fieldValueConverter.resolveCompositeId(summary_fields.optJSONObject(j), categoryByProduct).toString();
                {

                    val = val.trim();
                    if (val.equalsIgnoreCase("")) {
                        val = "none";
                    }
                }
                if (j == 1) {
                    pro.put("value1", val);
                } else if (j == 2) {
                    pro.put("value2", val);
                } else if (j == 3) {
                    pro.put("value3", val);
                } else if (j == 4) {
                    pro.put("value4", val);
                } else if (j == 0) {
                    pro.put("main_value", val);
                }
            }

            list.add(pro);

        }

        updateProducts(list);
    }


    /**
     * Does nothing when the dropdown has no meta row; otherwise it works like
     * refreshDropdownInBackground but on the calling thread.
     */
    public void appendToDropdown(String ddId, JSONObject dropdowndata, String pageId, String accountId){

        JSONArray ddArr = new JSONArray();
        ddArr.put(dropdowndata);
        JSONObject offlineDropdown = getOfflineDropdown(ddId, accountId);
        if(offlineDropdown!=null)
        this.insertOfflineData(offlineDropdown, ddArr, accountId, pageId);

    }

    /**
     * Deletes the rows of offlineDD_<fieldId>_<appId> for each given id, in one background
     * transaction.
     */
    public void deleteOfflineDropdowns(String appId, String fieldId, JSONArray offlineIds) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... voids) {

                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();

                try {
                    for (int i = 0; i < offlineIds.length(); i++) {
                        String id = offlineIds.optString(i);
                        String offlineId = offlineIds.optString(i);
                        db.delete("offlineDD_" + fieldId + "_" + appId, "(id=? or id=?)", new String[]{offlineId, id});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                return null;
            }
        }.execute();


    }


    /**
     * Wraps the metaData text of the app whose _id is appCode in a StageRecord. Returns null when
     * it is absent.
     */
    public StageRecord getAppMetaData(String appCode, Context con, String accountId) {
        String selectQuery = "SELECT metaData FROM appMetaData WHERE _id =? AND accountId=?;";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(appCode), String.valueOf(accountId)});
            if (cursor.moveToFirst()) {

                return new StageRecord(cursor.getString(0), con);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return null;
    }


    /**
     * Joins the JSON arrays of the current account's rows in row order: rows [a,b] and [c] give
     * [a,b,c]. Returns an empty array when nothing is stored.
     */
    public JSONArray getOfflineNotifications() {
        JSONArray notification = new JSONArray();
        String selectQuery = "SELECT data FROM offlineNotifications WHERE accountId=?";
        String accountId = CacheStore.getString(context, "currentAccountId");

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                int count = 0;
                do {
                    // the first row becomes the result, later rows are appended to it
                    if (count > 0) {
                        JSONArray tmpData = CalronoHelper.parseJsonArray(cursor.getString(0));
                        for (int j = 0; j < tmpData.length(); j++) {
                            notification.put(tmpData.opt(j));
                        }
                    } else {
                        notification = CalronoHelper.parseJsonArray(cursor.getString(0));
                    }
                    count++;
                }
                while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        if (notification != null) {
            return notification;
        }
        return new JSONArray();
    }


    /**
     * True when FeedComments has a row for the feed in the current account.
     */
    public boolean hasFeedComments(String feedId) {
        String selectQuery = "SELECT comments FROM FeedComments where feedId = ? AND accountId=?;";
        String accountId = CacheStore.getString(context, "currentAccountId");
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(feedId), String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return false;
    }


    /**
     * Deletes by _id, which is UNIQUE in the table, and returns the number of rows removed, 0 or
     * 1.
     */
    public long deleteContinuousTracking(String trackId, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        long deletedRows = 0;
        try {
            deletedRows = db.delete("continuousTrackingOffline", "_id=?", new String[]{trackId});
            Log.v("calrono", "deletedRows : " + deletedRows);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedRows;
    }

    /**
     * Scans the account's metadata rows and returns a StageRecord for the first one whose app_code
     * equals appCode. Each row's JSON is parsed for the comparison.
     */
    public StageRecord getAppMetaDataByCode(String appCode, Context con, String accountId) {
        String selectQuery = "SELECT metaData FROM appMetaData WHERE accountId=?;";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                do {
                    JSONObject temp = CalronoHelper.parseJson(cursor.getString(0));
                    if (temp.optString("app_code").equals(appCode)) {
                        return new StageRecord(cursor.getString(0), con);
                    }

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return null;
    }


    /**
     * Map of the current account's 'offline' reports for formId, keyed by the report JSON's _id.
     * mergeReports uses it to skip reports with unsent local edits. Reports without an _id share
     * the '' key, so only the last of them is kept.
     */
    public LinkedHashMap<String, JSONObject> getOfflineReports2(String formId) {
        LinkedHashMap<String, JSONObject> offlineReports = new LinkedHashMap<>();

        String query = "select id,report from AppReports where appId = ? AND accountId=? and status = 'offline';";
        String accountId = CacheStore.getString(context, "currentAccountId");

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {

            Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(formId), String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                do {
                    JSONObject record = CalronoHelper.parseJson(cursor.getString(1));
                    offlineReports.put(record.optString("_id"), record);

                } while (cursor.moveToNext());

            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return offlineReports;
    }

    /**
     * True when offlineFeeds holds the feed under this source value in the current account.
     */
    public boolean hasOfflineFeed(String id, String offlineFeedId) {
        String selectQuery = "SELECT data FROM offlineFeeds where feedId = ? and source = ?  AND accountId=?;";
        String accountId = CacheStore.getString(context, "currentAccountId");
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id), String.valueOf(offlineFeedId), String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return false;
    }


    /**
     * Picks the table from the status: 'canceled' and 'approved-canceled' update
     * ManagerLeaveInbox, and any other status updates UserLeaveInbox. 'cancel-approved' is stored
     * as 'canceled' in UserLeaveInbox, because the table is chosen before the rename.
     */
    public void updateLeaveStatus(String leaveId, String status, String version, String reason, String currentAccountId) {
        String tbl = "UserLeaveInbox";
        if (status.equals("canceled") || status.equals("approved-canceled")) {
            tbl = "ManagerLeaveInbox";
        }

        if (status.equals("cancel-approved")) {
            status = "canceled";
        }

        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("version", version);
        cv.put("reject_reason", reason);

        SQLiteDatabase db = getWritableDatabase();
        try {
            int rowsAffected = db.update(tbl, cv, "_id=? and accountId=?", new String[]{leaveId, currentAccountId});
            Log.i("updateResult", "updateLeave: " + rowsAffected);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Sets sessionFlag to 0 on the account's AttndPendingActions rows where it is 1.
     */
    public void resetSessionFlags(String accountId) {
        ContentValues contentValuesOut = new ContentValues();
        contentValuesOut.put("sessionFlag", 0);
        SQLiteDatabase db = getWritableDatabase();
        try {

            db.update("AttndPendingActions", contentValuesOut, "sessionFlag=? and accountId=?", new String[]{1 + "", accountId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes a claim by _id in any account.
     */
    public void deleteClaim(String id) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.delete("Claims", "_id=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the account's stored tracking points, where null means the current account.
     */
    public int countContinuousTracking(String accountId) {
        if (accountId == null) {
            accountId = CacheStore.getString(context, "currentAccountId");
        }

        int count = 0;
        String qry = "select count(data) from continuousTrackingOffline where accountId=?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.rawQuery(qry, new String[]{String.valueOf(accountId)});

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

    /**
     * Returns the parsed metadata JSON of the first app of the account whose app_code equals
     * appCode, or null.
     */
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

    /**
     * True when UserLeaveInbox has any row, in any account.
     */
    public boolean hasUserLeaveInbox() {
        boolean hasLeaveInbox = false;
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

    /**
     * Background update of the reportData and status of the manager offline report matched by
     * reportID alone.
     */
    public void updateOfflineReport(final JSONObject report, final int status) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                SQLiteDatabase db = getWritableDatabase();
                try {
                    ContentValues values = new ContentValues();
                    values.put("reportData", report.toString());
                    values.put("status", status);
                    int id = db.update("rmbManagerOfflineReports", values, "reportID=?", new String[]{report.optString("_id")});
                    Log.v("count", id + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * For each cached app metadata row of any account, SyncDiffer tags its fields with the
     * account, the resulting dropdown objects get meta rows, and insertAll runs their table
     * statements. It runs on the thread pool, so onUpgrade's case 33 returns before it finishes.
     */
    public void syncAppMetaData(Context instance) {
        try {
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    SQLiteDatabase db = getWritableDatabase();
                    String q = "select metaData,accountId from appMetaData";
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery(q, null);
                        if (cursor.moveToFirst()) {
                            do {
                                String accountId = cursor.getString(1);
                                String appMetaData = cursor.getString(0);
                                //Add dropDowns
                                JSONObject dropDowns = CalronoHelper.parseJson(appMetaData);
                                SyncDiffer sd = new SyncDiffer(null, dropDowns);
                                List<JSONObject> list = sd.tagFieldsWithAccount(accountId);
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

    /**
     * Empties the dropdown's offlineDD table but does not drop it.
     */
    public void deleteOfflineDropdown(JSONObject dropdown, String accountId) {
        try {
            String table = "offlineDD_" + accountId + "_" + dropdown.optString("_id");
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(table, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands each approved, pending or approved-canceled leave of the current account into every
     * dd-MM-yyyy day from from_date to to_date inclusive, so days 5 to 7 of a month give three
     * entries. Overlapping leaves repeat days. A row whose dates fail to parse ends the scan.
     */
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
                    if (cursor.getString(0) != null) {
                        calendar.setTime(sdf.parse(cursor.getString(0)));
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

    /**
     * Unlike getLeaveRequests, last_updated_on is column 17 here and is_reportee is column 18.
     * version is parsed as an integer, so a non-numeric version throws and ends the read with the
     * rows gathered so far.
     */
    public JSONArray getLeaveInbox(String inboxType) {
        JSONArray inbox = new JSONArray();
        String q;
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

                    if (cursor.getString(13) != null && !cursor.getString(13).equals("")) {
                        leave.put("profile_pic_thumbnail", cursor.getString(13));
                    }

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

    /**
     * Looks at the account's newest action. login, resume or pause means a session is open;
     * logout, any other action, or no action at all means it is not.
     */
    public boolean isAttendanceActive(final String accountId) {
        String q1 = "select max(actionSequence) from AttendancePendingActions where accountId = ?";
        String q = "select action from AttendancePendingActions where actionSequence = (" + q1 + ") AND accountId = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(q, new String[]{String.valueOf(accountId), String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                String action = cursor.getString(0);
                if ("login".equals(action) || "resume".equals(action) || "pause".equals(action))
                    return true;
                else
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return false;
    }


    /**
     * Updates the monitors text of an existing (appId, account) row; null accountId means the
     * current account.
     */
    public void updateMonitors(String appId, String _accountId, String monitors) {
        if (_accountId == null) {
            _accountId = CacheStore.getString(context, "currentAccountId");
        }

        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("monitors", monitors);
            String whereClause = "appId=? and accountId=?";
            String[] whereArgs = new String[]{appId, _accountId};

            db.update("monitors", values, whereClause, whereArgs);
        } catch (Exception e) {
            Log.e("calrono", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs only when data.db does not exist yet; an existing file goes through onUpgrade instead.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
    }

    // Cases fall through, so every migration after the old version runs in order.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null)
            db = getWritableDatabase();
        // An oldVersion that matches no case, below 5 or at 37 and above, runs no step.
        switch (oldVersion) {
            // Version 5: drops the three messaging cache tables and recreates them with an
            // accountId column, so their cached rows are lost.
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
            // Version 6: clears the Users cache.
            case 6:
                db.execSQL("delete from " + "Users");
            // Version 7: adds NotificationCount; versions 8 to 11 below add TripMeterInbox,
            // LeaveBalance, AppReports and DraftedMessages.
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
            // Version 12: adds the access column that getCachedEntries and updateAppRecord use.
            case 12:
                db.execSQL("ALTER TABLE AppRecord ADD COLUMN access TEXT");
            // Version 13: drops and recreates the listed tables, then asks
            // CalronoHelper.loadUserAndSync to fill them again. Errors are logged, and the later
            // cases still run.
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
            // Version 14: copies Contacts into a fresh table with the same columns, rebuilds
            // AppReports and adds modified_on as its last column, and creates monitors.
            case 14:
                db.execSQL("ALTER TABLE " + "Contacts" + " RENAME TO " + "Contacts_temp");
                // Contacts is made again, empty, with the renamed table's columns, so the copy has
                // a table to go into.
                db.execSQL("CREATE TABLE " + "Contacts" + " AS SELECT * FROM " + "Contacts_temp" + " WHERE 0");
                db.execSQL("INSERT INTO " + "Contacts" + " SELECT * FROM " + "Contacts_temp");
                db.execSQL("DROP TABLE " + "Contacts_temp");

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
                db.execSQL("CREATE TABLE if not exists " + "monitors" + " (" +
                        "appId TEXT, " +
                        "accountId TEXT, " +
                        "monitors TEXT, " +
                        "PRIMARY KEY (appId, accountId))");

            // Version 15: adds a date column to TripMeterInbox; versions 16 and 17 create the
            // tracking and trip meter tables.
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
            // Version 18: replaces AttndHistoryCache with the keyed layout. The old cached history
            // is dropped, not copied.
            case 18:
                db.execSQL("ALTER TABLE " + "AttndHistoryCache" + " RENAME TO " + "AttndHistoryCache_temp");
                db.execSQL("CREATE TABLE " + "AttndHistoryCache" + " (" +
                        "sno INTEGER PRIMARY KEY, " +
                        "historyDate Text, " +
                        "historyData Text, " +
                        "isUserBreakup INTEGER " + ", accountId TEXT, " +
                        "user_id TEXT, " +
                        "viewType TEXT, " +
                        "UNIQUE(historyDate, user_id, viewType) ON CONFLICT REPLACE)");
                db.execSQL("DROP TABLE " + "AttndHistoryCache_temp");
            // Version 19: repairs the attendance rows stored with year 1970 through
            // updateAttendanceActions.
            case 19:
                Cursor cursor = db.rawQuery("SELECT * from AttndPendingActions WHERE actionYear = 1970", null);
                updateAttendanceActions(cursor, db);
                cursor.close();
            // Version 20: drops the raw trip data and recreates the table with speed, distance and
            // accountId.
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
            // Version 21: creates the new attendance tables and copies the legacy actions into
            // AttendancePendingActions.
            case 21:
                db.execSQL("CREATE TABLE " + "AttendanceHistoryCache" + " (" +
                        "historyDate DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                        "historyData Text, " +
                        "viewType INTEGER " + ", accountId TEXT, " +
                        "user_id TEXT)");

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
            // The hasColumn guard is needed because case 23 may just have created
            // tripMeterExtraData with extraData already present.
            case 24:
                if (!CalronoHelper.hasColumn(db, "tripMeterExtraData", "extraData"))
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
                // Version 26 also saves each account's mtoken again, after creating the four leave
                // overview tables.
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
            // Version 29: registers the FCM token using the application instance's context.
            case 29:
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
            // Version 31 creates Claims and OrganizationMembers, adds the leave and report
            // columns, and moves legacy reimbursement reports into Claims through
            // syncOfflineReports, which runs in the background.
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
            // Version 32: makes sure CheckinTbl.synced exists, then gives each check-in a fresh
            // random _id through resetCheckinTable.
            case 32:
                if (!CalronoHelper.hasColumn(db, "CheckinTbl", "synced"))
                    db.execSQL("ALTER table " + "CheckinTbl" + " ADD synced INTEGER DEFAULT 0");
                resetCheckinTable(db);
            // Version 33: creates offlineDropdownMeta, then in the background rebuilds dropdown
            // meta and tables from cached app metadata and starts an app sync.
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
            // Version 34: removes meta rows whose offlineDD table does not exist.
            case 34:
                createMissingOfflineDropdowns(db);
            // Guarded because case 33 creates offlineDropdownMeta with both columns already
            // present.
            case 35:
                if (!CalronoHelper.hasColumn(db, "offlineDropdownMeta", "syncedTime"))
                    db.execSQL("ALTER table " + "offlineDropdownMeta" + " ADD COLUMN syncedTime TEXT");
                if (!CalronoHelper.hasColumn(db, "offlineDropdownMeta", "syncedStatus"))
                    db.execSQL("ALTER table " + "offlineDropdownMeta" + " ADD COLUMN syncedStatus TEXT");
                CalronoHelper.syncAppsAsync(context);
            // Version 36: drops myDay.
            case 36:
                db.execSQL("DROP table if exists " + "myDay");
        }
    }

    /**
     * Deletes the meta row of each dropdown whose offlineDD_<accountId>_<ddId> table is absent. It
     * uses the upgrade's own db, so the work stays inside the transaction SQLiteOpenHelper opens
     * for onUpgrade.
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
     * Compares propertyValue as text against lessThanEq, for all property names and accounts, and
     * returns the number of rows deleted.
     */
    public int deleteTripMeterExtraData(String lessThanEq) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("tripMeterExtraData", "propertyValue<=?", new String[]{lessThanEq});
    }
    private static final String TAG = "calrono";

    // Table Names
    public static final String TABLE_USER = "userTbl";
    public static final String TABLE_REPORTS = "AppReports";
    private static final String TABLE_CACHE_LIST = "CacheList";
    public static final String TABLE_NOTIFICATION = "Notifications";

    private static final String TABLE_NOTIFICATION_COUNT = "NotificationCount";

    private static final String TABLE_ATTENDANCE_PENDING_ACTIONS = "AttendancePendingActions";
    private static final String TABLE_TRIP_METER = "tripMeterV2Tbl";

    private static final String TABLE_USER_LEAVE_INBOX = "UserLeaveInbox";

    private static final String USER_ACCOUNT_ID = "accountId";
    private static final String USER_ID = "userid";

    // MONITOR columns
    private static final String MONITOR_ACCOUNT_ID = "accountId";
    private static final String APP_ID = "appId";
    private static final String MONITOR_OBJ_ID = "monitors";



    private static final String TABLE_PRODUCTS = "kurvz_Products";
    // Column names for AppReports table
    private static final String REPORT_ACCOUNT_ID = "accountId";
    private static final String REPORT_APP_ID = "appId";
    private static final String REPORT_STATUS = "status";
    private static final String REPORT_MODIFIED_DATE = "modified_date";
    private static final String REPORT_OBJ_ID = "report";
    private static final String COLUMN_FEED_ID = "feedId";

    private static final String TABLE_PENDING_CLAIMS = "Claims";
    private static final String TABLE_OFFLINE_DROPDOWN_META = "offlineDropdownMeta";

    private static final String TABLE_OFFLINE_FEED = "offlineFeeds";

    private static final String TABLE_OFFLINE_CONVERSATIONS = "PendingConversationsMsgs";

    private static final String TABLE_FEED_COMMENTS = "FeedComments";

    /**
     * Returns the open cursor, which the caller must close. Its rows are the current account's
     * approved, pending and approved-canceled leaves with their dates and sessions.
     */
    public Cursor getLeaveInboxCursor() {
            String selectQuery = "SELECT from_date, from_session, to_date, to_session FROM UserLeaveInbox where " +
                    "accountId=? and (status='approved' or status='pending'" +
                    "or status='approved-canceled');";
            String[] selectionArgs = {String.valueOf(CacheStore.getString(context, "currentAccountId"))};

            SQLiteDatabase db = this.getWritableDatabase();           return db.rawQuery(selectQuery, selectionArgs);

    }
    /**
     * Map from the AppReports id to the draft report JSON for the app in the current account. Keys
     * are the stored row ids, so a draft saved before it had a server id is keyed by its temporary
     * id.
     */
    public LinkedHashMap<String, JSONObject> getDraftReports(String appId){
        String query = "select id,report from " + TABLE_REPORTS + " where " + REPORT_APP_ID +
                " = ?" + " AND "+REPORT_ACCOUNT_ID +"=?" +" and " + REPORT_STATUS + " = 'draft';";
        String[] selectionArgs = {String.valueOf(appId),
                String.valueOf(CacheStore.getString(context, "currentAccountId"))};

        JSONArray reports = new JSONArray();
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(query, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    map.put(cursor.getString(0), CalronoHelper.parseJson(cursor.getString(1)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return map;
    }

    /**
     * True when a monitors row exists for the app and account, where null means the current
     * account.
     */
    public boolean hasMonitors(String appId, String accountId){
        if(accountId == null) accountId = CacheStore.getString(context, "currentAccountId");
        String query = "select "+MONITOR_OBJ_ID+" from monitors where " + APP_ID +
                " = ?" + " AND "+MONITOR_ACCOUNT_ID +"=?";

        Cursor cursor = null;
        boolean hasMonitors = false;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(appId), String.valueOf(accountId)});
            hasMonitors =cursor.moveToFirst();
            cursor.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }finally {
            closeCursor(cursor);
        }
        return hasMonitors;
    }

    /**
     * Runs the update through TaskExecutor. notificationId is the row's sno.
     */
    public void markNotificationRead(final int notificationId) {
        Log.d(TAG, "Update notification read / unread status");
        TaskExecutor.executeStrings(new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                Log.d(TAG, "doInBackground");
                SQLiteDatabase db = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("read", "true");
                String[] values = {notificationId+""};
                try {
                    db.update(TABLE_NOTIFICATION, contentValues ,"sno=?", values );
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d(TAG, "ERROR" + e.toString());
                }
                return  null;
            }

            @Override
            protected void onPostExecute(String aVoid) {
                Log.d(TAG, "onPostExecute");
            }
        },new String[] {}, true);
    }
    /**
     * Background delete of the account's feeds stored under this source and source_id.
     */
    public void deleteOfflineFeed(final String source, final String sourceId, final String  accountId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                SQLiteDatabase db = getWritableDatabase();

                try {
                    db.execSQL("DELETE FROM " + TABLE_OFFLINE_FEED + " where source= ? and source_id = ?"
                            + " " + " AND accountId=?;",
                            new Object[]{String.valueOf(source), String.valueOf(sourceId), String.valueOf(accountId)});
                }catch (Exception e){
                    e.printStackTrace();
                }
                return  null;
            }
        }.execute();
    }
    /**
     * Background delete of a feed by feedId in any account.
     */
    public void deleteOfflineFeedById(final String  feedId) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                SQLiteDatabase db = getWritableDatabase();

                try {
                    db.delete(TABLE_OFFLINE_FEED, COLUMN_FEED_ID + "=?", new String[]{feedId});
                }catch (Exception e){
                    e.printStackTrace();
                }
                return  null;
            }
        }.execute();
    }
    /**
     * Returns the dates and sessions of the account's approved leaves.
     */
    public JSONArray getApprovedLeaves(String accountId){
        String query = "SELECT to_date, from_date," +
                " from_session, to_session FROM " + TABLE_USER_LEAVE_INBOX
                + " where status='approved' " +
                " " + " AND accountId=?;";
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray leaves = new JSONArray();
        JSONObject leave;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                do {
                    leave = new JSONObject();
                    int toDateCloIndex = cursor.getColumnIndex("to_date");
                    int fromDateColIndex = cursor.getColumnIndex("from_date");
                    int fromSessionColIndex = cursor.getColumnIndex("from_session");
                    int toSessionColIndex = cursor.getColumnIndex("to_session");
                    String from_date = cursor.getString(fromDateColIndex);
                    String to_date = cursor.getString(toDateCloIndex);
                    String from_session = cursor.getString(fromSessionColIndex);
                    String to_session = cursor.getString(toSessionColIndex);
                    CalronoHelper.putSafe(leave, "from_date", from_date);
                    CalronoHelper.putSafe(leave, "to_date", to_date);
                    CalronoHelper.putSafe(leave, "from_session", from_session);
                    CalronoHelper.putSafe(leave, "to_session", to_session);
                    leaves.put(leave);
                } while (cursor.moveToNext());
            }cursor.close();
        }
        catch (Exception e){
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return  leaves;
    }

    /**
     * Returns the first AppReports row, in any account, whose id equals either argument, or null.
     */
    public JSONObject getReport(String reportStr, String reportNo){
        JSONObject report = null;
        Cursor cursor = null;
        try {
            String query = "select " + REPORT_OBJ_ID + " from " + TABLE_REPORTS + " where id "
                    + "= ? OR id =?;";

            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(reportNo), String.valueOf(reportStr)});
            if (cursor.moveToFirst()) {
                report = CalronoHelper.parseJson(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            closeCursor(cursor);
        }
        return report;
    }

    /**
     * Updates the account's count row when hasNotificationCount finds one, otherwise inserts it. A
     * null accountId means the current account.
     */
    public void setNotificationCount(final int count, String accountId) {
            if(accountId == null)
                accountId = CacheStore.getString(context, "currentAccountId");
            SQLiteDatabase db = this.getWritableDatabase();
            if(hasNotificationCount(db, accountId)){
                ContentValues cValues = new ContentValues();
                cValues.put("count", count);
                String[] values = {accountId};
                try {
                    db.update(TABLE_NOTIFICATION_COUNT, cValues, USER_ACCOUNT_ID + "=?", values);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                try {
                    ContentValues cValues = new ContentValues();
                    cValues.put("count", count);
                    cValues.put("accountId",accountId);
                   db.insert(TABLE_NOTIFICATION_COUNT, null, cValues);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
    }

    /**
     * Deletes products by _id. The loop shares one try, so an exception stops the deletes after
     * it.
     */
    public void deleteProducts(JSONArray productArray){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            for (int index = 0; index < productArray.length(); index++) {
                JSONObject product = productArray.optJSONObject(index);
                db.delete(TABLE_PRODUCTS, "_id= ?", new String[]{product.optString("_id")});
            }
        }catch (Exception e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }
   /**
    * Returns the account's unsynced actions in the order SQLite returns them.
    * findBlockingAttendanceAccount treats a non-empty result as blocking.
    */
   public JSONArray getPendingAttendanceActions(String accountId){
        JSONArray actions = new JSONArray();
       String query = "select "+"actionReport"+" from " + TABLE_ATTENDANCE_PENDING_ACTIONS + " where "
               + "synced = 0 AND accountId = ?";
       SQLiteDatabase db = getWritableDatabase();
       try {
           Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId)});
           if (cursor.moveToFirst()) {
               do {
                   JSONObject action = CalronoHelper.parseJson(cursor.getString(0));
                   actions.put(action);
               } while (cursor.moveToNext());
           }
       }
       catch (Exception e){
           e.printStackTrace();
       }
        return actions;
   }

    /**
     * False when both ids are empty; otherwise whether any row, in any account, has either id.
     */
    public boolean hasReport(JSONObject report){
        SQLiteDatabase db = this.getWritableDatabase();
        String reportNo = report.optString("_id");
        String reportStr = report.optString("temporary_report_id");

        if(reportStr.equals("") && reportNo.equals("")){
            return false;
        }
        String query = "select " + REPORT_OBJ_ID + " from " + TABLE_REPORTS
                + " where id " + "=" + " ?" +" OR id "+"="
                +" ?";
        if(!db.isOpen()){
            db = this.getWritableDatabase();
        }
        Cursor cursor = null;
        try {
             cursor = db.rawQuery(query, new String[]{reportNo, reportStr});
             return cursor.moveToFirst();
        } catch (Exception e) {
        }finally {
            closeCursor(cursor);
        }
        return false;
    }



    /**
     * Before overwriting, it reads the stored row. If that row has savedReports, the ones for the
     * incoming report's leaf nodes are kept and the status is forced to 'draft'. Each non-removed
     * row under either id then gets the new JSON and status. Returns the report, possibly with
     * savedReports added.
     */
    public JSONObject updateReportStatus(JSONObject report, String localStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        String reportNo = report.optString("_id");
        String reportStr = report.optString("temporary_report_id");
        JSONObject reportInDB = getReport(reportNo,reportStr);
        if(reportInDB != null){
            //retaining savedReports;
            JSONObject existingSavedReports = extractSavedReports(reportInDB, report);
            if(existingSavedReports != null){
                CalronoHelper.putSafe(report, "savedReports", existingSavedReports);
                localStatus = "draft";
            }
        }


        ContentValues cValues = new ContentValues();
        cValues.put(REPORT_OBJ_ID, report.toString());
        cValues.put(REPORT_STATUS, localStatus);
        String[] values = {reportNo, reportStr, "removed"};
        try {
            int recordsUpdated =  db.update(TABLE_REPORTS, cValues, "(id=? or id=?) and " +
                    "status!=?", values );
            Log.v(TAG, "report_update_status"+recordsUpdated);
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG, "report_update_status_ERROR" + e.toString());
        }
        return report;
    }

    /**
     * Counts the account's unsynced actions; 0 on error.
     */
    public int countPendingAttendanceActions(String accountId){
        String query = "select "+"count(actionReport)"+" from " + TABLE_ATTENDANCE_PENDING_ACTIONS + " where "
                + "synced = 0 AND accountId = ?";
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst())
                return cursor.getInt(0);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True when userTbl has any row for the account.
     */
    public boolean hasUser(String accountId){
        boolean hasUser = false;
        String query = "SELECT " +
                USER_ID + " FROM " + TABLE_USER
                + " WHERE "
                + USER_ACCOUNT_ID + "=?"
                + ";";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                do {
                    hasUser = true;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            closeCursor(cursor);
        }
        return hasUser;
    }

    /**
     * Stamps syncedTime as dd-MM-yyyy HH:mm:ss, the form formatDisplayDate parses for
     * getOfflineDropdowns(String).
     */
    public void updateDropdownSyncStatus(String accountId, String ddId, String syncedStatus){
        try {
            ContentValues cValues = new ContentValues();
            SQLiteDatabase db = getWritableDatabase();
            Calendar calendar = Calendar.getInstance();
            Date currentTimeInString = calendar.getTime();
            SimpleDateFormat output = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            String nowTime = output.format(currentTimeInString);

            cValues.put("syncedTime", nowTime);
            cValues.put("syncedStatus", syncedStatus);
            db.update(TABLE_OFFLINE_DROPDOWN_META, cValues,
                    "accountId=?" + " AND " + "ddId=?", new String[]{accountId, ddId});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

        /**
         * Background upsert of a feed's comments in the current account, with hasFeedComments
         * choosing insert or update.
         */
        public void saveFeedComment(final String feedId, final String comments) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    ContentValues cValues = new ContentValues();
                    if(!hasFeedComments(feedId)) {
                        SQLiteDatabase db = getWritableDatabase();
                        try {
                            cValues.put(COLUMN_FEED_ID, feedId);
                            cValues.put("comments", comments);
                            cValues.put("accountId", CacheStore.getString(context, "currentAccountId"));
                            db.insert(TABLE_FEED_COMMENTS, null, cValues);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        SQLiteDatabase db = getWritableDatabase();
                        cValues.put(COLUMN_FEED_ID, feedId);
                        cValues.put("comments", comments);
                        String[] values = {feedId, CacheStore.getString(context, "currentAccountId")};
                        try {
                            db.update(TABLE_FEED_COMMENTS, cValues ,
                                    COLUMN_FEED_ID + "=?" + " AND " + "accountId=?", values );
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.d(TAG, "ERROR" + e.toString());
                        }
                    }
                    return  null;
                }
            }.execute();
    }

    /**
     * Clears the current account's offlineNotifications rows; unlike most deletes here, a failure
     * is thrown, not printed.
     */
    public void deleteOfflineNotifications(){
        String selectQuery = "DELETE from offlineNotifications where accountId=?";
        Object[] bindArgs = {String.valueOf(CacheStore.getString(context, "currentAccountId"))};
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(selectQuery, bindArgs);
    }

    /**
     * selectedDate is dd-MM-yyyy HH:mm:ss. View 0 reads the cached month containing it, from the
     * first to the last day of that month in yyyy-MM-dd, such as 01 to 31 for a 31-day month.
     * Other views match the exact day. viewType is concatenated into the SQL as an int. Only the
     * first matching row is parsed, and null is returned when there is none or an error occurs.
     */
    public JSONObject getAttendanceHistory(int viewType, String selectedUserId, String accId, String selectedDate){
        JSONObject historyData = null;
        String selectQuery = "";
        String[] selectionArgs = null;
        if(viewType ==0){
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf.parse(selectedDate));
                cal.set(Calendar.DAY_OF_MONTH, 1);
                String startDate = CalronoHelper.reformatDateStr(sdf.format(cal.getTime()), "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd");
                cal.setTime(sdf.parse(selectedDate));
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                String endDate = CalronoHelper.reformatDateStr(sdf.format(cal.getTime()), "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd");

             selectQuery ="select historyData from AttendanceHistoryCache where " +
                        "viewType = " + viewType +
                        " AND accountId = ?" +
                        " AND user_id = ?" +
                        " AND historyDate BETWEEN ? AND ?";
             selectionArgs = new String[]{String.valueOf(accId), String.valueOf(selectedUserId),
                        String.valueOf(startDate), String.valueOf(endDate)};
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            selectQuery ="select historyData from AttendanceHistoryCache where " +
                    "viewType = " + viewType +
                    " AND accountId = ?" +
                    " AND user_id = ?" +
                    " AND historyDate = ?";
            selectionArgs = new String[]{String.valueOf(accId), String.valueOf(selectedUserId),
                    String.valueOf(CalronoHelper.reformatDateStr(selectedDate, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd"))};
        }


        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            if (cursor.moveToFirst()) {
                historyData = CalronoHelper.parseJson(cursor.getString(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return historyData;
    }


    /**
     * Returns the account's claims whose report_status is pending or drafted in any letter case.
     */
    public JSONArray getPendingClaims(String accountId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        JSONArray claimsData = new JSONArray();
        Cursor mCursor =  db.rawQuery("SELECT * FROM " + TABLE_PENDING_CLAIMS + " WHERE "
                + "accountId = ?"
                + " and  lower(report_status) in ('pending','drafted') ", new String[]{String.valueOf(accountId)});
        if(mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst()){
            do {
                try
                {
                    String report = mCursor.getString(mCursor
                            .getColumnIndex("report"));
                    JSONObject claimObject = new JSONObject(report);
                    claimsData.put(claimObject);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            } while (mCursor.moveToNext());
            mCursor.close();
        }

        return claimsData;
    }

    /**
     * Moves legacy rmbOfflineReports rows of all accounts into Claims in the background, each
     * keeping its own accountId. Each report gets a random temp_id and a two-decimal total_amount.
     * 'Sending' becomes 'pending' and 'Canceling' becomes 'canceled'. Pending and Drafted reports
     * lose their _id, so they are keyed by the new temp_id. The date field becomes modified_date,
     * and status 0 marks them as unsent.
     */
    public void syncOfflineReports(){
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... strings) {
                    SQLiteDatabase db = getWritableDatabase();
                    ArrayList<JSONObject> rmbObjList = new ArrayList<JSONObject>();

                    Cursor mCursor = db.rawQuery("SELECT * FROM rmbOfflineReports ", null);

                    if (mCursor != null && mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        do {
                            try {
                                String reportData = mCursor.getString(mCursor.getColumnIndex("reportData"));
                                String accountId = mCursor.getString(mCursor.getColumnIndex("accountId"));
                                JSONObject rmbData = CalronoHelper.parseJson(reportData);
                                CalronoHelper.putSafe(rmbData, "accountId", accountId);
                                rmbObjList.add(rmbData);
                            }catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        } while (mCursor.moveToNext());
                        mCursor.close();
                    }

                    SimpleDateFormat utcComp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                    if( rmbObjList.size() > 0) {
                        for(int iItem=0; iItem< rmbObjList.size(); iItem++){
                            try{
                                JSONObject rmbData = rmbObjList.get(iItem);

                                String uuid = UUID.randomUUID().toString();
                                CalronoHelper.putSafe(rmbData, "temp_id", uuid);

                                if(rmbData.has("total_amount")){
                                    double amtPaid = rmbData.optDouble("total_amount");
                                    CalronoHelper.putSafe(rmbData, "total_amount",  AppUtils.formatTwoDecimal(amtPaid));
                                }

                                String dateStr = null;
                                ContentValues cValues = new ContentValues();

                                cValues.put(REPORT_ACCOUNT_ID, rmbData.optString("accountId"));
                                String main_status = rmbData.optString("status");
                                if(main_status.equalsIgnoreCase("Sending")){
                                    cValues.put("report_status", "pending");
                                    CalronoHelper.putSafe(rmbData, "status", "pending");

                                    rmbData.remove("_id");
                                }else if(main_status.equalsIgnoreCase("Canceling")){
                                    cValues.put("report_status", "canceled");
                                    CalronoHelper.putSafe(rmbData, "status", "canceled");
                                }else{
                                    cValues.put("report_status", main_status);
                                }

                                if(main_status.equalsIgnoreCase("Drafted")) {
                                    rmbData.remove("_id");
                                }

                                cValues.put(REPORT_STATUS, 0);
                                cValues.put(REPORT_OBJ_ID, rmbData.toString());

                                dateStr = rmbData.optString("date");

                                if(dateStr != null && !dateStr.equals("")){
                                    Date todaysDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).parse(dateStr);
                                    String time = utcComp.format(todaysDate);
                                    cValues.put(REPORT_MODIFIED_DATE, time);
                                } else {
                                    cValues.put(REPORT_MODIFIED_DATE, "");
                                }
                                String reportNo = rmbData.optString("_id");
                                if (reportNo == null || reportNo.equals("")) {
                                    reportNo = rmbData.optString("temp_id");
                                }
                                cValues.put("_id", reportNo);

                                long insertId =  db.insertWithOnConflict(TABLE_PENDING_CLAIMS, null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
                                Log.v("row id ",String.valueOf(insertId) );
                            }catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                    return  null;
                }
            }.execute();
    }


        /**
         * Deletes the day's stored chunks for the account, then inserts each chunk through
         * insertTripMeter. The return value counts the chunks attempted, not the rows actually
         * inserted.
         */
        public long replaceTripMeterChunks(JSONArray chunks, String date, String accountId) {
        String selectedDate = CalronoHelper.reformatDateStr(date, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd");
        if(accountId == null) accountId = CacheStore.getString(context, "currentAccountId");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            int deletedRows = db.delete(TABLE_TRIP_METER, "date=?" + " and "
                    + "accountId=?", new String[]{selectedDate, accountId});
            Log.v(TAG, "deleted chunks : " + deletedRows);
        }catch (Exception e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        long inserts = 0;
        for(int index=0;index<chunks.length();index++){
            insertTripMeter(chunks.optJSONObject(index), accountId, date);
            inserts++;
        }
        return inserts;
    }

    /**
     * Deletes the current account's pending message rows by each message's temp_id; the loop
     * shares one try.
     */
    public void deletePendingConversationMessages(JSONArray messageArray) {
        SQLiteDatabase db = this.getWritableDatabase();
                try {
                    for( int index=0; index<messageArray.length(); index++) {
                        JSONObject pendingMessage = messageArray.optJSONObject(index);
                        String selectQuery = "DELETE FROM " + TABLE_OFFLINE_CONVERSATIONS
                                + " where temp_id=?"
                                + " AND accountId=?;";
                        db.execSQL(selectQuery, new Object[]{
                                String.valueOf(pendingMessage.optString("temp_id", null)),
                                String.valueOf(CacheStore.getString(context, "currentAccountId"))});
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
        }

        /**
         * Deletes every CacheList row whose accountId equals the argument.
         */
        public void clearCacheList(String clearPrefix){
            String query = "DELETE FROM " + TABLE_CACHE_LIST + " WHERE accountId"
                    + "=?;";
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.execSQL(query, new Object[]{String.valueOf(clearPrefix)});
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    /**
     * Reads AttndHistoryCache by exact date, breakup flag, account, user and view. Returns null
     * when there is no row.
     */
    public synchronized JSONObject getAttendanceHistory(String date, int isUserBreakup, String accountId, String userId, String viewType) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT historyData FROM AttndHistoryCache where historyDate=? and isUserBreakup=? and accountId=? and user_id = ? and viewType = ?", new String[]{date, String.valueOf(isUserBreakup), accountId, userId, viewType});
        JSONObject jsonObject = null;
        try {
            if (cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex("historyData"));
                if (data != null) {
                    jsonObject = new JSONObject(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return jsonObject;
    }

    /**
     * Returns the legacy AttndPendingActions rows the server has not accepted (serverFlag 0). A
     * locationFlag of 1 adds location_flag = true to the returned report, and rows that do not
     * parse are skipped.
     */
    public JSONArray getPendingActions(String accountId) {

        JSONArray actions = new JSONArray();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT actionReport, locationFlag FROM AttndPendingActions where serverFlag=0 AND accountId=?;", new String[]{String.valueOf(accountId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        String data = cursor.getString(cursor.getColumnIndex("actionReport"));
                        JSONObject jsonObject = new JSONObject(data);
                        int isLocationFlag = cursor.getInt(cursor.getColumnIndex("locationFlag"));
                        if (isLocationFlag == 1)
                            jsonObject.put("location_flag", true);
                        actions.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return actions;
    }

    /**
     * Display rows for the account's offline dropdowns: lbl comes from the dd JSON, and info
     * combines the formatted sync time with the sync status, using not_avail where either is
     * missing.
     */
    public ArrayList<JSONObject> getOfflineDropdowns(String accountId) {
        String sql = "select dd,syncedTime,syncedStatus from offlineDropdownMeta where accountId = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(accountId)});
        ArrayList<JSONObject> offlineDropdowns = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                JSONObject data = new JSONObject();
                JSONObject ddObj = CalronoHelper.parseJson(cursor.getString(0));
                CalronoHelper.putSafe(data, "lbl", ddObj.optString("lbl"));
                String syncStatus = context.getString(R.string.synced_time)+ formatDisplayDate(cursor.getString(1)) + "\n" + context.getString(R.string.status) + " : " + (cursor.getString(2) == null ? context.getString(R.string.not_avail) : cursor.getString(2));
                CalronoHelper.putSafe(data, "info", syncStatus);
                offlineDropdowns.add(data);

            } while (cursor.moveToNext());
        }
        return offlineDropdowns;
    }

    /**
     * Upserts by _id = key in UserLeaveInbox regardless of account. The update also sets _id to
     * docId, so the row can change its key. An insert stores only _id and version, leaving
     * accountId NULL.
     */
    public void saveLeaveVersion(String key, String docId, int version) {
        ContentValues cv = new ContentValues();
        cv.put("_id", docId);
        cv.put("version", version);

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query("UserLeaveInbox", new String[]{"_id", "version"}, "_id = ?",
                new String[]{key}, null, null, null);

        if (c.moveToFirst()) {
            //update existing entry
            db.update("UserLeaveInbox", cv, "_id=?", new String[]{key});
        } else {
            db.insert("UserLeaveInbox", null, cv);
        }
        c.close();
    }

    /**
     * Drops the account's offlineDD tables for the given dropdowns, except customers and contacts,
     * whose tables appendOfflineReports reads. All drops share one transaction.
     */
    public void dropOfflineTables(List<JSONObject> offlineTables, String accountId) {
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        mDatabase.beginTransaction();
        for (int i = 0; i < offlineTables.size(); i++) {
            if (!(offlineTables.get(i).optString("app_code").equals("customers") || offlineTables.get(i).optString("app_code").equals("contacts"))) {
                mDatabase.execSQL("DROP TABLE IF EXISTS 'offlineDD_" + accountId + "_" + offlineTables.get(i).optString("_id") + "';");
                Log.v("offline_deleted_tables_", "offlineDD_" + accountId + "_" + offlineTables.get(i).optString("_id"));
            }
        }
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    /**
     * Returns the options of the last CacheList row, by sno, for listId in the current account, or
     * the text '[]' when there is none.
     */
    public String getCachedListOptions(String listId) {
        String mResult = "[]";// Empty array string
        String mSQL = "SELECT options, listId " +
                " FROM CacheList where listId=? AND accountId=? ORDER BY sno;";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor mcursor = null;
        try {
            mcursor = db.rawQuery(mSQL, new String[]{String.valueOf(listId), String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            if (mcursor.moveToFirst()) {
                do {
                    String id = mcursor.getString(1);
                    mResult = mcursor.getString(0);
                } while (mcursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(mcursor);
        }
        return mResult;

    }

    /**
     * Merges pending rows into one object per target. Rows without conversation_id are grouped by
     * user_id, the others by conversation_id. The first row of a group is kept, and later rows'
     * messages are appended to its messages array, changing that parsed object. New-chat groups
     * come before conversation groups, each group in the order first seen.
     */
    public JSONArray getPendingConversationMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query;
        Cursor c = null;
        LinkedHashMap<String, JSONObject> unsyncedMessageAccumulatorInbox = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> unsyncedMessageAccumulatorConversation = new LinkedHashMap<>();
        try {
            query = "SELECT * FROM PendingConversationsMsgs WHERE accountId=?;";
            c = db.rawQuery(query, new String[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});

            if (c.moveToFirst()) {
                do {
                    JSONObject item = CalronoHelper.parseJson(c.getString(c.getColumnIndex("pending_msg")));
                    String conversationID = item.optString("conversation_id", null);
                    String user_id = item.optString("user_id");
                    JSONArray msgs = item.optJSONArray("messages");
                    if (conversationID == null) {
                        if (unsyncedMessageAccumulatorInbox.containsKey(user_id)) {
                            JSONArray existingMSGs = unsyncedMessageAccumulatorInbox.get(user_id).optJSONArray("messages");
                            for (int i = 0; i < msgs.length(); i++) {
                                existingMSGs.put(msgs.optJSONObject(i));
                            }
                        } else {
                            unsyncedMessageAccumulatorInbox.put(user_id, item);
                        }
                    } else {
                        if (unsyncedMessageAccumulatorConversation.containsKey(conversationID)) {
                            JSONArray existingMSGs = unsyncedMessageAccumulatorConversation.get(conversationID).optJSONArray("messages");
                            for (int i = 0; i < msgs.length(); i++) {
                                existingMSGs.put(msgs.optJSONObject(i));
                            }
                        } else {
                            unsyncedMessageAccumulatorConversation.put(conversationID, item);
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        //combining inbox and conversation messages in a single JSONArray to pass it ahead
        JSONArray pendingMsgs = new JSONArray();
        for (JSONObject account : unsyncedMessageAccumulatorInbox.values()) {
            pendingMsgs.put(account);
        }
        for (JSONObject account : unsyncedMessageAccumulatorConversation.values()) {
            pendingMsgs.put(account);
        }
        return pendingMsgs;
    }

    /**
     * Counts the account's AppReports rows that wait to be sent: status 'removed' or 'offline'.
     */
    public int countOfflineReports(String accountId) {
        int total = 0;
        String sql = "select count(report) from AppReports where (status = 'removed' OR status = 'offline') AND accountId=?;";
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        Cursor mCursor = null;
        try {
            mCursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(accountId)});
            if (mCursor.moveToFirst()) {
                total = mCursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(mCursor);
        }
        return total;
    }

    /**
     * Deletes one tracking point by account and _id.
     */
    public void deleteContinuousTracking2(String accountId, String _id) {
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        try {
            mDatabase.delete("continuousTrackingOffline", "accountId=? and _id=?", new String[]{
                    accountId,
                    _id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the messages of the cached conversation when its id matches, or an empty list.
     */
    public ArrayList<JSONObject> getCachedConversation(String conversation_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = null;
        String query;
        ArrayList<JSONObject> conversationArray = new ArrayList<>();
        try {
            query = "SELECT conversation FROM CachedConversationMsgs where conversaton_id=? AND accountId=?;";
            c = db.rawQuery(query, new String[]{String.valueOf(conversation_id), String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            if (c.moveToFirst()) {
                String conversationStr = c.getString(c.getColumnIndex("conversation"));
                if (conversationStr != null) {
                    JSONArray conversation = CalronoHelper.parseJsonArray(conversationStr);
                    if (conversation != null && conversation.length() != 0) {
                        for (int i = 0; i < conversation.length(); i++) {
                            conversationArray.add(conversation.optJSONObject(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return conversationArray;
    }

    /**
     * Returns unsent claims (status '0') whose report_status, in lower case, is neither drafted
     * nor failed.
     */
    public ArrayList<JSONObject> getPendingClaims2(String accountId) {
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        ArrayList<JSONObject> list = new ArrayList<>();
        String query = "SELECT * FROM Claims WHERE accountId = ? and status = '0' and lower(report_status) != 'drafted' and lower(report_status) != 'failed'";
        Cursor c = mDatabase.rawQuery(query, new String[]{String.valueOf(accountId)});
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        JSONObject data = CalronoHelper.parseJson(c.getString(c.getColumnIndex("report")));
                        list.add(data);
                    } while (c.moveToNext());

                    //IMPORTANT: CLOSE CURSOR
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Describes today's leave. For each pending, approved or approved-canceled leave that covers
     * today, the session is from_session on its first day, to_session on its last day, and 'full'
     * in between; a one-day leave uses from_session. A later match with the same status, or
     * approved paired with approved-canceled, turns the first entry into 'full'. A later match
     * with a different status is added after it, or placed first when its session is 'first'.
     */
    public JSONArray getLeaveSessions(String accountId) {
        JSONArray sessionsJArray = new JSONArray();
        String query = "SELECT from_session, to_session, to_date, from_date, status" +
                " FROM UserLeaveInbox where accountId=? AND (status='pending' or status='approved' or status='approved-canceled');";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        String dateFormat = "dd-MM-yyyy";
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                Calendar today_cal = Calendar.getInstance();
                String today_date = CalronoHelper.formatCalendar(today_cal, dateFormat);
                do {
                    String from_date = cursor.getString(cursor.getColumnIndex("from_date"));
                    String to_date = cursor.getString(cursor.getColumnIndex("to_date"));
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    List<String> days = WorkingdaysHandler.getDatesBetween(from_date, to_date);
                    if (days.contains(today_date)) {
                        int index = days.indexOf(today_date);
                        String session = null;
                        if (index == 0)
                            session = cursor.getString(cursor.getColumnIndex("from_session"));
                        else if (index == days.size() - 1)
                            session = cursor.getString(cursor.getColumnIndex("to_session"));
                        else
                            session = "full";

                        JSONObject sessionJson = new JSONObject();
                        CalronoHelper.putSafe(sessionJson, "status", status);
                        CalronoHelper.putSafe(sessionJson, "session", session);
                        if (sessionsJArray.length() > 0) {
                            if (!status.equals(sessionsJArray.optJSONObject(0).optString("status")) &&
                                    !(status.equals("approved") && sessionsJArray.optJSONObject(0).optString("status").equals("approved-canceled")) &&
                                    !(status.equals("approved-canceled") && sessionsJArray.optJSONObject(0).optString("status").equals("approved"))) {
                                if(session.equals("first")) {
                                    sessionsJArray.put(1, sessionsJArray.optJSONObject(0));
                                    sessionsJArray.put(0, sessionJson);
                                }else{
                                    sessionsJArray.put(sessionJson);
                                }
                            } else {
                                sessionsJArray.optJSONObject(0).put("session", "full");
                            }
                        } else {
                            sessionsJArray.put(sessionJson);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return sessionsJArray;
    }

    /**
     * Returns the stored category JSON for the product and account, or null.
     */
    public JSONObject getProductCategory(String productId, String accountId){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = null;
        String query = "select category from productsCategory where _id = ? and accountId = ?";
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }
        try {
            c = db.rawQuery(query, new String[]{String.valueOf(productId), String.valueOf(accountId)});
            if(c.moveToFirst()){
                return CalronoHelper.parseJson(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return null;
    }

    /**
     * Returns the account's check-ins with synced = 0, leaving out rows that parse to an empty
     * object.
     */
    public JSONArray getUnsyncedCheckins(String accountId) {
        JSONArray array = new JSONArray();
        JSONObject object;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor calCursor = db.query("CheckinTbl", new String[]{"data"}, "accountId = ? and synced = ?",
                new String[]{accountId, "0"}, null, null, null);

        try {
            if (calCursor.moveToFirst()) {
                do {
                    object = CalronoHelper.parseJson(calCursor.getString(0));
                    if (object.length() > 0)
                        array.put(object);
                } while (calCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            calCursor.close();
        }
        return array;
    }

    /**
     * Returns the actions of the account's latest session, everything from the newest login
     * onward, oldest first. With no login, the subquery is NULL and nothing is returned.
     */
    public JSONArray getAttendanceActions(String accountId) {
        JSONArray actions = new JSONArray();
        String whereCol = "(select max(actionSequence) from AttendancePendingActions where action = 'login' AND accountId = ?)";
        String query = "SELECT actionReport FROM AttendancePendingActions where actionSequence >= "+ whereCol + " AND accountId = ? ORDER BY actionSequence ASC";
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        try {
            Cursor mCursor = mDatabase.rawQuery(query, new String[]{String.valueOf(accountId), String.valueOf(accountId)});
            if (mCursor.moveToFirst()) {
                do {
                    actions.put(CalronoHelper.parseJson(mCursor.getString(0)));
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return actions;
    }

    /**
     * Converts server attendance actions into local action objects. at becomes action_time in the
     * same millisecond pattern, type becomes action, and location.coordinates, stored as
     * [longitude, latitude], give lat from index 1 and lon from index 0. Each action must carry
     * location.coordinates, or a NullPointerException escapes.
     */
    public JSONArray buildSyncActions(JSONArray actions) {
        String fromDateFormat = "dd-MM-yyyy HH:mm:ss.SSS";
        JSONArray actionArray = new JSONArray();
        if (actions != null && actions.length() > 0) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = new JSONObject();
                JSONObject unsyncedAct = actions.optJSONObject(i);
                String dateTimeStart = unsyncedAct.optString("at");
                CalronoHelper.putSafe(action, "action_time", DateUtils2.convertDateFormat(dateTimeStart, fromDateFormat, fromDateFormat));
                CalronoHelper.putSafe(action, "action", unsyncedAct.optString("type"));
                JSONObject location = new JSONObject();
                CalronoHelper.putSafe(location, "lat", unsyncedAct.optJSONObject("location").optJSONArray("coordinates").optDouble(1));
                CalronoHelper.putSafe(location, "lon", unsyncedAct.optJSONObject("location").optJSONArray("coordinates").optDouble(0));
                CalronoHelper.putSafe(action, "location", location);
                CalronoHelper.putSafe(action, "synced", unsyncedAct.optBoolean("synced"));
                CalronoHelper.putSafe(action, "is_auto", unsyncedAct.optBoolean("is_auto"));
                actionArray.put(action);
            }
        }
        return actionArray;
    }

    /**
     * Removes only the app's 'online' rows in the current account; draft, offline and removed rows
     * stay.
     */
    public void deleteOnlineReports(String appId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("AppReports", "appId=? and accountId=? and status=?",
                    new String[]{appId, CacheStore.getString(context, "currentAccountId"), "online"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inputs use dd-MM-yyyy HH:mm:ss.SSS and are rewritten as yyyy-MM-dd HH:mm:ss literals in the
     * SQL, matching the stored date text. excludeStartDate true compares date >= from and false
     * uses date > from, and an empty toDateTime leaves the end open. If fromDateTime does not
     * parse, no query runs and the array is empty. Each check-in's synced column is added as a
     * boolean.
     */
    public JSONArray getCheckinsBetween(String fromDateTime, String toDateTime, String accountId, boolean excludeStartDate) {
        JSONArray checkins = new JSONArray();
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date fromDate = null;
        Date toDate = null;
        try {
            fromDate = inputFormat.parse(fromDateTime);
            if (toDateTime != null && !toDateTime.equals("")) {
                toDate = inputFormat.parse(toDateTime);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        StringBuilder query = new StringBuilder();
        if (fromDate != null) {
            query.append("select data, synced from CheckinTbl where type in ( 'checkIn', 'startAtt', 'stopAtt') and accountId = ? and date ");
            if (excludeStartDate) query.append(" >= '");
            else query.append(" > '");
            query.append(dbFormat.format(fromDate));
            query.append("'");
            if (toDate != null) {
                query.append(" and date <= '");
                query.append(dbFormat.format(toDate));
                query.append("'");
            }
        }
        SQLiteDatabase db = this.getReadableDatabase();
        if (!query.toString().equals("")) {
            Cursor calCurosor = db.rawQuery(query.toString(), new String[]{String.valueOf(accountId)});
            try {
                if (calCurosor.moveToFirst()) {
                    do {
                        JSONObject checkin = new JSONObject(calCurosor.getString(calCurosor.getColumnIndex("data")));
                        int isSynced = calCurosor.getInt(calCurosor.getColumnIndex("synced"));
                        CalronoHelper.putSafe(checkin, "synced", isSynced == 1);
                        checkins.put(checkin);
                    } while (calCurosor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                calCurosor.close();
            }
        }
        return checkins;
    }
}
