package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One helper holds all tables. Most queries are scoped by accountId, and many fall back to
 * CacheStore's "currentAccountId" when no account is given.
 */
public class AppDatabase extends SQLiteOpenHelper {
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

    private static AppDatabase instance = null;

    private static final String TABLE_PENDING_CLAIMS = "Claims";
    private static final String TABLE_OFFLINE_DROPDOWN_META = "offlineDropdownMeta";

    private static final String TABLE_OFFLINE_FEED = "offlineFeeds";

    private static final String TABLE_OFFLINE_CONVERSATIONS = "PendingConversationsMsgs";

    private static final String TABLE_FEED_COMMENTS = "FeedComments";


    private Context context;

    /**
     * The caller owns the returned cursor and must close it. Approved, pending and
     * approved-canceled leaves for the current account are all included.
     */
    public Cursor getLeaveInboxCursor() {
            String selectQuery = "SELECT from_date, from_session, to_date, to_session FROM UserLeaveInbox where " +
                    "accountId=? and (status='approved' or status='pending'" +
                    "or status='approved-canceled');";
            String[] selectionArgs = {String.valueOf(CacheStore.getString(context, "currentAccountId"))};

            SQLiteDatabase db = this.getWritableDatabase();           return db.rawQuery(selectQuery, selectionArgs);

    }
    /**
     * Keys are row ids and values are the parsed report JSON. LinkedHashMap keeps the order the
     * rows were read. A failure part-way returns the rows read so far.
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
     * True when at least one monitors row exists for the app and account. A null accountId means
     * the current account.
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
     * The flag is stored as the string "true", not a number. The update runs through TaskExecutor,
     * off the calling thread.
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
    public void deleteOfflineFeed(final String source, final String sourceId, final String  accountId) {
        // Runs on a background thread, so the rows may still exist when this method returns.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                SQLiteDatabase db = getWritableDatabase();

                try {
                    // String.valueOf turns a null argument into the text "null". That matches rows
                    // holding the word null, never rows where the column is NULL.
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
     * Only 'approved' leaves are returned, unlike the inbox cursor, which also includes pending
     * and approved-canceled ones. Each row becomes an object with from_date, to_date, from_session
     * and to_session.
     */
    public JSONArray getApprovedLeaves(String accountId){
        String query = "SELECT to_date, from_date," +
                " from_session, to_session FROM " + TABLE_USER_LEAVE_INBOX
                + " where status='approved' " +
                " " + " AND accountId=?;";
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray leaves = new JSONArray();
        JSONObject arr;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                do {
                    arr = new JSONObject();
                    int toDateCloIndex = cursor.getColumnIndex("to_date");
                    int fromDateColIndex = cursor.getColumnIndex("from_date");
                    int fromSessionColIndex = cursor.getColumnIndex("from_session");
                    int toSessionColIndex = cursor.getColumnIndex("to_session");
                    String from_date = cursor.getString(fromDateColIndex);
                    String to_date = cursor.getString(toDateCloIndex);
                    String from_session = cursor.getString(fromSessionColIndex);
                    String to_session = cursor.getString(toSessionColIndex);
                    CalronoHelper.putSafe(arr, "from_date", from_date);
                    CalronoHelper.putSafe(arr, "to_date", to_date);
                    CalronoHelper.putSafe(arr, "from_session", from_session);
                    CalronoHelper.putSafe(arr, "to_session", to_session);
                    leaves.put(arr);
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
     * Keeps one count row per account: the row is updated if it exists and inserted if not. A null
     * accountId means the current account.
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
     * Issues one delete per element, matched on _id. A null element throws, and the caught error
     * stops the deletes still left in the array.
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
    * Only rows with synced = 0 are returned, in the order the query yields them.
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
     * Returns false without querying when both _id and temporary_report_id are empty. Otherwise
     * either id matching a row is enough.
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
     * Writes the incoming report over its stored row and returns it, with any saved reports
     * carried over onto it. Rows whose status is "removed" are never overwritten, so a removed
     * report stays removed.
     */
    public JSONObject updateReportStatus(JSONObject report, String localStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        String reportNo = report.optString("_id");
        String reportStr = report.optString("temporary_report_id");
        // The stored row is read before the update, so saved reports come from the previous
        // version. The lookup matches either id, so the order of the two arguments makes no
        // difference.
        JSONObject reportInDB = getReport(reportNo,reportStr);
        if(reportInDB != null){
            //retaining savedReports;
            JSONObject existingSavedReports = extractSavedReports(reportInDB, report);
            // When saved reports exist they are kept and the status is forced to "draft",
            // overriding the localStatus passed in.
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
     * count(actionReport) skips rows whose actionReport is NULL. Returns 0 when nothing matches or
     * the query fails.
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
     * True when any user row exists for the account.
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
     * The time is stored as "dd-MM-yyyy HH:mm:ss" in the device's default time zone. As text this
     * format does not sort in time order.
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
         * Keeps one comment row per feed: the row is inserted if absent and updated if present.
         * The update is limited to the current account. Runs in the background and returns at
         * once.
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
     * Nothing is caught here, so an SQL error reaches the caller. Only the current account's rows
     * are removed.
     */
    public void deleteOfflineNotifications(){
        String selectQuery = "DELETE from offlineNotifications where accountId=?";
        Object[] bindArgs = {String.valueOf(CacheStore.getString(context, "currentAccountId"))};
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(selectQuery, bindArgs);
    }

    /**
     * viewType 0 reads a whole month: for a date in a 30-day month, the range runs from yyyy-MM-01
     * to yyyy-MM-30. Any other viewType reads the single day of selectedDate. Only the first
     * matching row is returned, or null if none matches.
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

             // BETWEEN works on these text dates because yyyy-MM-dd sorts as text in the same
             // order as the dates, and both ends are included.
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
     * The status match ignores case. A report that is not valid JSON is skipped, and the rest are
     * still returned.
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
     * Copies every row of rmbOfflineReports into the Claims table on a background thread,
     * rewriting status, amount and date on the way. The method returns before the copy is done.
     */
    public void syncOfflineReports(){
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... strings) {
                    SQLiteDatabase db = getWritableDatabase();
                    ArrayList<JSONObject> rmbObjList = new ArrayList<JSONObject>();

                    Cursor mCursor = db.rawQuery("SELECT * FROM rmbOfflineReports ", null);

                    if (mCursor != null && mCursor.getCount() > 0) {
                        // The getCount() check above guarantees a first row, so the do-while never
                        // reads from an empty cursor.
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

                                // A new random temp_id is made on every run, so a report with no
                                // _id gets a different key each time it is synced.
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
                                // "Sending" becomes "pending" and "Canceling" becomes "canceled",
                                // case-insensitively. Any other status, including "Drafted", is
                                // copied as it is.
                                if(main_status.equalsIgnoreCase("Sending")){
                                    cValues.put("report_status", "pending");
                                    CalronoHelper.putSafe(rmbData, "status", "pending");

                                    // Sending and drafted reports lose their _id, so the key below
                                    // falls back to the new temp_id.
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

                                // The status column is set to 0 here, while the claim's own state
                                // goes into report_status.
                                cValues.put(REPORT_STATUS, 0);
                                cValues.put(REPORT_OBJ_ID, rmbData.toString());

                                dateStr = rmbData.optString("date");

                                // Turns "dd-MM-yyyy HH:mm:ss" into "yyyy-MM-dd HH:mm:ss", e.g.
                                // "05-03-yyyy 14:20:00" becomes "yyyy-03-05 14:20:00". A date that
                                // fails to parse throws, and only that report is skipped.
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

                                // CONFLICT_REPLACE deletes any row that clashes on a unique
                                // constraint and inserts this one, so syncing the same key again
                                // replaces the row instead of failing.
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
         * Replaces all trip meter chunks for one day and account. The old rows are deleted first
         * so the new set does not mix with them. The date is cut to yyyy-MM-dd, so every chunk of
         * that day matches whatever its time.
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
        // Counts insert attempts, not rows stored. Each chunk adds one even if its insert fails.
        long inserts = 0;
        for(int index=0;index<chunks.length();index++){
            // insertTripMeter gets the original full date string, not the reformatted day.
            insertTripMeter(chunks.optJSONObject(index), accountId, date);
            inserts++;
        }
        return inserts;
    }

    public void deletePendingConversationMessages(JSONArray messageArray) {
        SQLiteDatabase db = this.getWritableDatabase();
                try {
                    for( int index=0; index<messageArray.length(); index++) {
                        JSONObject pendingMessage = messageArray.optJSONObject(index);
                        String selectQuery = "DELETE FROM " + TABLE_OFFLINE_CONVERSATIONS
                                + " where temp_id=?"
                                + " AND accountId=?;";
                        // A message without temp_id binds the text "null", not SQL NULL. Every
                        // delete is limited to the current account.
                        db.execSQL(selectQuery, new Object[]{
                                String.valueOf(pendingMessage.optString("temp_id", null)),
                                String.valueOf(CacheStore.getString(context, "currentAccountId"))});
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
        }

        /**
         * Deletes every CacheList row whose accountId equals the given value exactly.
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

}
