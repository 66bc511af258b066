package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.WorkingdaysHandler;
import mobi.calrono.app.util.DateUtils2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite helper for the app's local offline cache.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private Context context;

    /**
     * Returns null when there is no matching row, the stored data is NULL, or the JSON does not
     * parse.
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

    public JSONArray getPendingActions(String accountId) {

        JSONArray actions = new JSONArray();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT actionReport, locationFlag FROM AttndPendingActions where serverFlag=0 AND accountId=?;", new String[]{String.valueOf(accountId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    // The per-row try means one malformed actionReport is skipped while the
                    // remaining rows are still collected.
                    try {
                        String data = cursor.getString(cursor.getColumnIndex("actionReport"));
                        JSONObject jsonObject = new JSONObject(data);
                        int isLocationFlag = cursor.getInt(cursor.getColumnIndex("locationFlag"));
                        // Only a stored locationFlag of 1 adds "location_flag": true. For any
                        // other value the key is left out, not set to false.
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

    public ArrayList<JSONObject> getOfflineDropdowns(String aId) {
        String sql = "select dd,syncedTime,syncedStatus from offlineDropdownMeta where accountId = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(aId)});
        ArrayList<JSONObject> offlineDropdowns = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                JSONObject data = new JSONObject();
                JSONObject ddObj = CalronoHelper.parseJson(cursor.getString(0));
                CalronoHelper.putSafe(data, "lbl", ddObj.optString("lbl"));
                // The info text is the synced-time label plus the formatted time, then a newline
                // and the status. The not-available string is used when the status is NULL.
                String syncStatus = context.getString(R.string.synced_time)+ formatDisplayDate(cursor.getString(1)) + "\n" + context.getString(R.string.status) + " : " + (cursor.getString(2) == null ? context.getString(R.string.not_avail) : cursor.getString(2));
                CalronoHelper.putSafe(data, "info", syncStatus);
                offlineDropdowns.add(data);

            } while (cursor.moveToNext());
        }
        return offlineDropdowns;
    }

    public void saveLeaveVersion(String key, String docId, int version) {
        ContentValues cv = new ContentValues();
        cv.put("_id", docId);
        cv.put("version", version);

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query("UserLeaveInbox", new String[]{"_id", "version"}, "_id = ?",
                new String[]{key}, null, null, null);

        // If a row for key exists it is updated in place; otherwise a new row is inserted.
        if (c.moveToFirst()) {
            //update existing entry
            db.update("UserLeaveInbox", cv, "_id=?", new String[]{key});
        } else {
            db.insert("UserLeaveInbox", null, cv);
        }
        c.close();
    }

    public void dropOfflineTables(List<JSONObject> offlineTables, String accountId) {
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        // All drops run in one transaction, so they are committed together.
        mDatabase.beginTransaction();
        for (int i = 0; i < offlineTables.size(); i++) {
            // Offline tables whose app_code is "customers" or "contacts" are kept. All others are
            // dropped by their generated name.
            if (!(offlineTables.get(i).optString("app_code").equals("customers") || offlineTables.get(i).optString("app_code").equals("contacts"))) {
                // Table names follow "offlineDD_<accountId>_<_id>" and are quoted because the
                // parts are joined into the name. IF EXISTS lets already-removed tables pass.
                mDatabase.execSQL("DROP TABLE IF EXISTS 'offlineDD_" + accountId + "_" + offlineTables.get(i).optString("_id") + "';");
                Log.v("offline_deleted_tables_", "offlineDD_" + accountId + "_" + offlineTables.get(i).optString("_id"));
            }
        }
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    public String getCachedListOptions(String listId) {
        String mResult = "[]";// Empty array string
        String mSQL = "SELECT options, listId " +
                " FROM CacheList where listId=? AND accountId=? ORDER BY sno;";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor mcursor = null;
        try {
            mcursor = db.rawQuery(mSQL, new String[]{String.valueOf(listId), String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            if (mcursor.moveToFirst()) {
                // Rows are ordered by sno, and each row overwrites the previous one, so the last
                // row's options win. "[]" is returned when there is no row or the query fails.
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
                    // Rows without a conversation_id are grouped by user_id as inbox messages.
                    // Rows with one are grouped by conversation_id.
                    if (conversationID == null) {
                        if (unsyncedMessageAccumulatorInbox.containsKey(user_id)) {
                            // Later rows for the same key append their messages onto the first
                            // row's "messages" array. The first stored item is mutated and no new
                            // entry is made.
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

    public int countOfflineReports(String aId) {
        int total = 0;
        // Both 'removed' and 'offline' reports are counted. count(report) ignores rows whose
        // report is NULL. The result is 0 on error.
        String sql = "select count(report) from AppReports where (status = 'removed' OR status = 'offline') AND accountId=?;";
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        Cursor mCursor = null;
        try {
            mCursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(aId)});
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

    public void deleteContinuousTracking2(String accountId, String _id) {
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        try {
            // The delete is scoped by both account and _id, so a matching _id under another
            // account is not touched.
            mDatabase.delete("continuousTrackingOffline", "accountId=? and _id=?", new String[]{
                    accountId,
                    _id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<JSONObject> getCachedConversation(String conversation_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = null;
        String query;
        ArrayList<JSONObject> conversationArray = new ArrayList<>();
        try {
            query = "SELECT conversation FROM CachedConversationMsgs where conversaton_id=? AND accountId=?;";
            c = db.rawQuery(query, new String[]{String.valueOf(conversation_id), String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            if (c.moveToFirst()) {
                // Only the first matching row is read, and its JSON array is flattened into a
                // list. An empty list is returned when nothing matches or the array is empty.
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

    public ArrayList<JSONObject> getPendingClaims2(String aId) {
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        ArrayList<JSONObject> list = new ArrayList<>();
        // Status is matched as the text '0'. lower() makes the drafted/failed exclusion
        // case-insensitive. A NULL report_status makes both comparisons NULL, so such rows are not
        // returned.
        String query = "SELECT * FROM Claims WHERE accountId = ? and status = '0' and lower(report_status) != 'drafted' and lower(report_status) != 'failed'";
        Cursor c = mDatabase.rawQuery(query, new String[]{String.valueOf(aId)});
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

    public JSONArray getLeaveSessions(String aId) {
        JSONArray sessionsJArray = new JSONArray();
        String query = "SELECT from_session, to_session, to_date, from_date, status" +
                " FROM UserLeaveInbox where accountId=? AND (status='pending' or status='approved' or status='approved-canceled');";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        String dateFormat = "dd-MM-yyyy";
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(aId)});
            if (cursor.moveToFirst()) {
                Calendar today_cal = Calendar.getInstance();
                // Today uses the same "dd-MM-yyyy" pattern as the lookup below, because matching
                // against the leave's days is plain string equality.
                String today_date = CalronoHelper.formatCalendar(today_cal, dateFormat);
                do {
                    String from_date = cursor.getString(cursor.getColumnIndex("from_date"));
                    String to_date = cursor.getString(cursor.getColumnIndex("to_date"));
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    List<String> days = WorkingdaysHandler.getDatesBetween(from_date, to_date);
                    if (days.contains(today_date)) {
                        int index = days.indexOf(today_date);
                        String session = null;
                        // On the first day of the leave the start session applies, on the last day
                        // the end session applies, and any day in between is a full day. A
                        // single-day leave has index 0, so it takes from_session.
                        if (index == 0)
                            session = cursor.getString(cursor.getColumnIndex("from_session"));
                        else if (index == days.size() - 1)
                            session = cursor.getString(cursor.getColumnIndex("to_session"));
                        else
                            session = "full";

                        JSONObject sessionJson = new JSONObject();
                        CalronoHelper.putSafe(sessionJson, "status", status);
                        CalronoHelper.putSafe(sessionJson, "session", session);
                        // Each new leave covering today is compared only with the first entry.
                        // 'approved' and 'approved-canceled' count as the same status.
                        if (sessionsJArray.length() > 0) {
                            if (!status.equals(sessionsJArray.optJSONObject(0).optString("status")) &&
                                    !(status.equals("approved") && sessionsJArray.optJSONObject(0).optString("status").equals("approved-canceled")) &&
                                    !(status.equals("approved-canceled") && sessionsJArray.optJSONObject(0).optString("status").equals("approved"))) {
                                // A leave with a different status whose session is "first" is
                                // moved to the front, so the morning half comes before the other
                                // entry.
                                if(session.equals("first")) {
                                    sessionsJArray.put(1, sessionsJArray.optJSONObject(0));
                                    sessionsJArray.put(0, sessionJson);
                                }else{
                                    sessionsJArray.put(sessionJson);
                                }
                            } else {
                                // A second leave with the same status on the same day is merged
                                // into the first entry as a full day instead of being added.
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
     * Returns the parsed category for this product and account, or null when no row exists or the
     * query fails.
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

    public JSONArray getUnsyncedCheckins(String aId) {
        JSONArray array = new JSONArray();
        JSONObject object;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor calCursor = db.query("CheckinTbl", new String[]{"data"}, "accountId = ? and synced = ?",
                new String[]{aId, "0"}, null, null, null);

        try {
            if (calCursor.moveToFirst()) {
                do {
                    object = CalronoHelper.parseJson(calCursor.getString(0));
                    // Rows whose data parses to an empty object are left out of the result.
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

    public JSONArray getAttendanceActions(String aId) {
        JSONArray actions = new JSONArray();
        String whereCol = "(select max(actionSequence) from AttendancePendingActions where action = 'login' AND accountId = ?)";
        // The subquery finds the sequence of this account's most recent 'login', so only that
        // login and the actions after it are returned, oldest first. With no login row, max()
        // yields NULL and the >= comparison matches nothing, giving an empty array.
        String query = "SELECT actionReport FROM AttendancePendingActions where actionSequence >= "+ whereCol + " AND accountId = ? ORDER BY actionSequence ASC";
        SQLiteDatabase mDatabase = this.getWritableDatabase();
        try {
            // The account id is bound twice: the first placeholder is inside the subquery and the
            // second is in the outer WHERE.
            Cursor mCursor = mDatabase.rawQuery(query, new String[]{String.valueOf(aId), String.valueOf(aId)});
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
                // The coordinates array is read as [lon, lat]: index 1 becomes "lat" and index 0
                // becomes "lon".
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

    public void deleteOnlineReports(String appId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Only 'online' reports of the current account for this app are deleted. Offline and
            // removed reports stay in place.
            db.delete("AppReports", "appId=? and accountId=? and status=?",
                    new String[]{appId, CacheStore.getString(context, "currentAccountId"), "online"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONArray getCheckinsBetween(String fromDateTime, String toDateTime, String aId, boolean excludeStartDate) {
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
        // If fromDateTime fails to parse, no query is built and an empty array is returned. A null
        // or empty toDateTime leaves the range open at the top.
        if (fromDate != null) {
            // Only 'checkIn', 'startAtt' and 'stopAtt' rows of the given account are selected.
            query.append("select data, synced from CheckinTbl where type in ( 'checkIn', 'startAtt', 'stopAtt') and accountId = ? and date ");
            // When excludeStartDate is true the lower bound is inclusive (>=); when false it is
            // strict (>).
            if (excludeStartDate) query.append(" >= '");
            else query.append(" > '");
            // Bounds are written as "yyyy-MM-dd HH:mm:ss", so plain string comparison against the
            // date column follows time order. The milliseconds from the input pattern are dropped.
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
            Cursor calCurosor = db.rawQuery(query.toString(), new String[]{String.valueOf(aId)});
            try {
                if (calCurosor.moveToFirst()) {
                    do {
                        JSONObject checkin = new JSONObject(calCurosor.getString(calCurosor.getColumnIndex("data")));
                        // The synced column is turned into a boolean on each check-in: 1 is true
                        // and any other value is false.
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
