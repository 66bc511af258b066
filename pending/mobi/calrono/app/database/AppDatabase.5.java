package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most reads and writes are scoped by accountId, and many methods take it from CacheStore's
 * "currentAccountId" rather than from a parameter. Most errors are printed and swallowed, so
 * callers see empty results or missing writes instead of exceptions.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private Context context;

    /**
     * Only the first row's data is read. With no row or on an error, an empty array is returned.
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
     * For each list, the stored options for its sourceId and the current account are deleted
     * before reinsertion, so saving twice does not duplicate them. There is no transaction, so an
     * exception leaves the earlier lists written and skips the rest.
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
                    // fieldId holds the list's sourceId, which is the key the delete above
                    // matches.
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
     * extraDimensionsFilter is a raw WHERE fragment. When it is null or empty, a plain query by
     * the current account is used. Otherwise the builder joins it with the account condition. On
     * no rows or an error, an empty array is returned.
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
                // In strict mode the builder checks the filter on its own before combining it with
                // the appended accountId condition.
                builder.setStrict(true);
                builder.appendWhere("accountId=");
                // The account id is appended as an escaped string literal, since the builder's
                // where clause takes no bound arguments here.
                builder.appendWhereEscapeString(String.valueOf(CacheStore.getString(context, "currentAccountId")));
                // Splits the column list into names and trims the spaces around commas, so
                // "compensatory_dates ,is_reportee" gives "compensatory_dates" and "is_reportee".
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

        // Every row is parsed and the last one that parses wins. A row that fails to parse keeps
        // the previous object, and with no rows an empty object is returned.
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
     * Runs on an AsyncTask, so this returns before any row is written. A feed already present for
     * the account is updated in place rather than inserted again.
     */
    public void saveOfflineFeeds(final JSONArray feeds, final String accountId, final String source) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SimpleDateFormat feedSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                SQLiteDatabase db = getWritableDatabase();
                JSONObject feed;
                // One ContentValues is reused for every feed; both branches overwrite every key,
                // so no field carries over from the previous feed.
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
                            // Server dates arrive as day-month-year and are stored year first, so
                            // "05-03-2021 14:07:09" becomes "2021-03-05 14:07:09" and sorts
                            // correctly as text. A parse failure ends the whole loop, leaving the
                            // remaining feeds unsaved.
                            values.put("createdAt", feedSdf.format(sdfFromServer.parse(feed.optString("createdAt"))));
                            values.put("accountId",(CacheStore.getString(context, "currentAccountId")));
                            // getWritableDatabase reopens the connection if it was closed while
                            // this task was running.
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
                            // This parse sits outside the inner try, so a bad date here also ends
                            // the loop, not just this update.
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
     * Replaces the account's balance with a single row holding the whole array as JSON text.
     */
    public void saveLeaveBalance(JSONArray data, String accountId) {
        try {
            // SQLite matches table names case-insensitively, so this is the same table
            // getLeaveBalance reads as "LeaveBalance".
            String tableName = "leaveBalance";
            deleteByAccount(tableName, accountId);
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
     * Inserts when getTeamMembers returns an empty array for the account, and otherwise updates
     * that account's row in place.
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
     * Removes only claims stored with status 1, the value saveClaims writes from its reportStatus
     * argument.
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
     * Each distinct typeId and type pair, for the current account, becomes an object with "_id"
     * set to typeId and "type".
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


                    long row_id=db.insertWithOnConflict("rmbManagerOfflineReports", null, values,SQLiteDatabase.CONFLICT_REPLACE);
                    Log.v("row id ",String.valueOf(row_id));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other deletes, exceptions here reach the caller.
     */
    public void deleteVisits(String accountId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("visits","accountId = ?",new String[]{accountId});
    }

    /**
     * Returns the actionReport of every row from actionSequenceNumber + 1 up to and including the
     * first logout after actionSequenceNumber, in sequence order. With 4 and logouts at 7 and 10,
     * rows 5, 6 and 7 come back. With no later logout the subquery yields NULL, BETWEEN matches
     * nothing and the array is empty.
     */
    public JSONArray getPendingActions(String accountId, int actionSequenceNumber) {
        JSONArray actions = new JSONArray();
        String st = " between ";
        String innerQuery = "(select min(actionSequence) from AttendancePendingActions where actionSequence > " + actionSequenceNumber + " AND action = 'logout' AND accountId = ?)";
        String  queryFull = "SELECT actionReport FROM AttendancePendingActions where actionSequence" + st + (actionSequenceNumber + 1) + " AND  " + innerQuery + "   AND accountId = ? ORDER BY actionSequence ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The first placeholder belongs to the inner select, which appears first in the
            // string, and the second to the outer one; both take the same account id.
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
                    // optString returns "" for a missing key, so the empty check is what triggers
                    // the temp_id fallback.
                    if(_id==null || _id.equals("")){
                        _id = json.optString("temp_id");
                    }
                    values.put("_id", _id);
                    values.put("accountId",(CacheStore.getString(context, "currentAccountId")));
                    values.put("report",json.toString());
                    values.put("report_status",json.optString("status"));
                    values.put("status", reportStatus);

                    SimpleDateFormat sdfd = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    // modified_on gets the same day-month-year to year-first conversion as feed
                    // dates. A parse failure stops the remaining claims.
                    values.put("modified_date", feedSdf.format(sdfd.parse(json.optString("modified_on"))));

                    // CONFLICT_REPLACE overwrites an existing row with the same key instead of
                    // failing the insert.
                    long row_id=db.insertWithOnConflict("Claims", null, values, db.CONFLICT_REPLACE);
                    Log.v("row id ",String.valueOf(row_id));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Synchronized so the delete and the insert below are not interleaved with another save on
     * this helper.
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
            // Deletes by historyDate, user_id and viewType only, not by accountId, before
            // inserting.
            db.delete("AttndHistoryCache", "historyDate = ? and user_id=? and viewType=?",new String[]{historyDate,userId,viewType});
            db.insertWithOnConflict("AttndHistoryCache", null, values,SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DROP TABLE without IF EXISTS throws when the table is missing, and nothing here catches it.
     */
    public void dropDashboards() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE Dashboards");
    }

    public void deleteUser(String user_id){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM Users where _id = ? AND accountId=?;", new Object[]{user_id, (CacheStore.getString(context, "currentAccountId"))});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only rows stored with status 0 are returned. The cursor is closed only when it has rows.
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
     * Returns the new row id, or -1 when the insert fails.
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
     * Replaces all of the account's rows in tableName. getJSONObject throws on a non-object
     * element, which leaves the earlier items inserted and the rest skipped.
     */
    public void insertLeaveData(JSONArray data, String tableName, String accountId) {
        try {
            deleteByAccount(tableName, accountId);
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
     * A null conversationID does nothing. A null message deletes the draft. Otherwise the existing
     * draft for the current account is updated, or a new one is inserted.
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

    public void deleteOfflineReports(String accountId){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("rmbManagerOfflineReports", "accountId=?", new String[]{accountId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Marks each report "draft" only when extractSavedReports finds unprocessed content, which is
     * attached under "savedReports". Every other report is stored as "online". With fromManager,
     * the report is nested under "report", and entries without one are skipped.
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
                    // Looks up the draft by _id when the map has an entry for it, and otherwise by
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
                    // The old rows under either id are removed before the merged report is
                    // inserted.
                    insertAppReport(report, reportStatus, accountId, destination);

                } else {
                    insertAppReport(report, "online", accountId, destination);
                    // search_matches is added only after insertAppReport has been called, and only
                    // to the returned object.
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
     * A null accountId falls back to the current account. Each call inserts a new row, without
     * checking for an existing one.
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

}
