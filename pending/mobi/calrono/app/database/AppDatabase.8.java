package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.FieldValueConverter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite helper for the app's offline tables. Most reads and writes are scoped by an accountId;
 * where a method takes no account, it reads "currentAccountId" from CacheStore at call time.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private Context context;
    private static AppDatabase mAppDatabase;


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


                // Rows are keyed by accountId and the dropdown's _id joined with "_". A later row
                // with the same pair overwrites an earlier one, so the map holds one entry per
                // dropdown per account.
                ret.put(dd.optString("accountId") + "_" + dd.optString("_id"), tmpData);

            } while (cursor.moveToNext());
        }

        return ret;
    }

    /**
     * Each map key is used directly as a column name, so every key must be an existing AppRecord
     * column. The accountId argument is put last and replaces any "accountId" entry in the map.
     * Failures are only printed.
     */
    public void insertAppRecord(HashMap<String, String> details, String accountId) {
        try {

            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            Iterator<String> keys = details.keySet().iterator();
            while (keys.hasNext()) {
                String str = keys.next();
                values.put(str, details.get(str));
            }
            values.put("accountId", accountId);

            db.insert("AppRecord", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateClaimStatus(JSONObject reportJSON, int isOffline) {

        // The update runs on a background AsyncTask, so this method returns before the row is
        // written and the caller never sees the outcome.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... voids) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                SQLiteDatabase db = getWritableDatabase();
                try {

                    ContentValues values = new ContentValues();
                    // A report without a server _id falls back to its temp_id. The where clause
                    // below matches either id, so a row first stored under the temp id is moved to
                    // the server id once one is present.
                    values.put("_id", reportJSON.optString("_id").equals("") ? reportJSON.optString("temp_id") : reportJSON.optString("_id"));
                    values.put("report", reportJSON.toString());
                    values.put("report_status", reportJSON.optString("status"));
                    values.put("status", isOffline);
                    // modified_on must be "dd-MM-yyyy HH:mm:ss" and is stored year first, so text
                    // order in the column matches time order. If parsing fails, the exception
                    // skips the whole update, not just this column.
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

    public void insertPendingActions(JSONArray actions, String currentAccountId, boolean isSessionData) {
        if (actions != null) {
            try {
                for (int i = 0; i < actions.length(); i++) {
                    // The account id is passed in the metaDataId position. One bad entry stops the
                    // remaining entries from being inserted, because the catch is outside the
                    // loop.
                    insertPendingAction(actions.optJSONObject(i), currentAccountId, isSessionData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getOfflineDropdown(String ddId, String accountId) {
        String query = "select dd from offlineDropdownMeta where accountId=? AND ddId =?";

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(accountId), String.valueOf(ddId)});
        // Only the first matching row is used. Null means there is no stored dropdown for this
        // account and id.
        if (cursor.moveToFirst()) {
            return CalronoHelper.parseJson(cursor.getString(0));
        }

        return null;
    }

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
     * Runs asynchronously. The stored dropdown is looked up inside the task, and that result,
     * which may be null, is handed to insertOfflineData together with the single new dropdown.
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

    public void insertAttendanceHistory(Context context, JSONObject historyData, String accountID, String userID, String dateTime, int historyType) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            long result = 0;
            if (historyData != null) {
                // Any existing entry for the same type, user, account and dateTime is removed
                // first, so that key keeps at most one cached history row.
                deleteAttendanceHistory(historyType, userID, accountID, dateTime);
                result = db.insert("AttendanceHistoryCache", null, buildHistoryValues(historyData, accountID, userID, dateTime, historyType));
                Log.v("calrono", String.valueOf(result));

                // insert returns -1 on failure. A toast is shown for each empty key value, then
                // one general error toast.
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


    public void deleteOfflineDropdown(String appId, String fieldId, String offlineID, String id) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... voids) {
                SQLiteDatabase db = getWritableDatabase();
                try {
                    // Each app field has its own table, named offlineDD_<fieldId>_<appId>. A row
                    // is removed if its id equals either the server id or the offline id.
                    db.delete("offlineDD_" + fieldId + "_" + appId, "(id=? or id=?)", new String[]{id, offlineID});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();


    }




    public JSONArray getTripMeterData(String tripMeterId, String accountId) {
        if (accountId == null) {
            accountId = CacheStore.getString(context, "currentAccountId");
        }

        // The id is wrapped in % wildcards, so every row whose timestamp contains tripMeterId as a
        // substring is returned, whatever the account.
        String query = "select * from tripMeterRawData where timestamp LIKE ?";
        SQLiteDatabase d = getWritableDatabase();
        Cursor cursor = d.rawQuery(query, new String[]{"%" + tripMeterId + "%"});
        JSONArray recordArray = CalronoHelper.cursorToJsonArray(cursor);
        closeCursor(cursor);
        return recordArray;

    }


    public JSONObject getDropdownWithPagination(String ddId, String accountId) {
        String query = "select dd,pagination from offlineDropdownMeta where accountId=? AND ddId =?";

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(accountId), String.valueOf(ddId)});
        JSONObject ret = null;
        // Returns null when there is no row. Otherwise it returns an object holding "dd" and
        // "pagination", both parsed from the first matching row.
        if (cursor.moveToFirst()) {
            ret = new JSONObject();

            CalronoHelper.putSafe(ret, "dd", CalronoHelper.parseJson(cursor.getString(0)));
            CalronoHelper.putSafe(ret, "pagination", CalronoHelper.parseJson(cursor.getString(1)));


        }

        return ret;
    }






    public boolean isProductCategoryExists(JSONObject data, String currentAccountId){
        String query = "select category from productsCategory where _id = ?";
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (!db.isOpen()) {
            db = getWritableDatabase();
        }
        boolean isAvailable = false;
        try {

            cursor = db.rawQuery(query, new String[]{data.optString("_id")});
            // True if at least one row has this _id. A query error leaves the result false.
            isAvailable =  (cursor.moveToFirst());
        } catch (Exception e) {

        } finally {
            closeCursor(cursor);
        }

        return  isAvailable;
    }


    public void updateDropdownPagination(String accountId, String ddId, JSONObject pagination) {
        try {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = getWritableDatabase();
            values.put("pagination", pagination.toString());

            String where = "accountId=? AND ddId=?";
            // Changes only an existing row for this account and dropdown. If there is no such row,
            // nothing is written.
            db.update("offlineDropdownMeta", values, where, new String[]{accountId, ddId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public long insertPendingAction(JSONObject object, String metaDataId, boolean isSessionData) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (object != null) {
                // Returns the new row id. -1 is returned for a null object, a failed insert or an
                // exception.
                return db.insert("AttendancePendingActions", null, buildActionValues(object, metaDataId, isSessionData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    public JSONArray getVisitGeoLocations(String accountId) {
        JSONArray geoLocations = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("visits", new String[]{"geoLocation"}, "accountId = ?", new String[]{accountId}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject geo = CalronoHelper.parseJson(cursor.getString(0));
                    // Locations that parse to an empty object are left out of the result.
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


    public JSONArray getOfflineFeeds(String type, String componentId, String accountId) {
        JSONArray offlineFeeds = new JSONArray();

        String query = "select data from offlineFeeds where source = ? and source_id = ?  AND accountId=? ORDER BY createdAt DESC;";
        // The "all" and "wall" feeds are ordered by modified_on. Every other source is ordered by
        // createdAt. Both orders put the newest first.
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

        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        for (int i = 0; i < products.length(); i++) {

            JSONObject product = products.optJSONObject(i);
            // A fresh converter is created for every product.
            FieldValueConverter fieldValueConverter = new FieldValueConverter("summary_fields");

            HashMap<String, String> pro = new HashMap<>();
            pro.put("_id", product.optString("_id"));
            pro.put("product", product.toString());

            JSONObject categoryByProduct = product.optJSONObject("category");

            for (int j = 0; j < summary_fields.length(); j++) {
                // Each value is trimmed. An empty result is stored as "none", so the value columns
                // never hold an empty string from this path.
                String val = fieldValueConverter.resolveCompositeId(summary_fields.optJSONObject(j), categoryByProduct).toString();
                {

                    val = val.trim();
                    if (val.equalsIgnoreCase("")) {
                        val = "none";
                    }
                }
                // Summary field 0 goes to main_value and fields 1 to 4 go to value1 to value4. Any
                // field past index 4 is resolved but not stored.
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


    public void appendToDropdown(String ddId, JSONObject dropdowndata, String pageId, String accountId){

        JSONArray ddArr = new JSONArray();
        ddArr.put(dropdowndata);
        JSONObject offlineDropdown = getOfflineDropdown(ddId, accountId);
        // Appends only when the dropdown is already stored for the account. Otherwise the call
        // does nothing.
        if(offlineDropdown!=null)
        this.insertOfflineData(offlineDropdown, ddArr, accountId, pageId);

    }

    public void deleteOfflineDropdowns(String appId, String fieldId, JSONArray offlineIds) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... voids) {

                SQLiteDatabase db = getWritableDatabase();
                // setTransactionSuccessful is reached even after an exception inside the loop, so
                // deletes made before the failure are committed.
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


    public StageRecord getAppMetaData(String appCode, Context con, String accountId) {
        String selectQuery = "SELECT metaData FROM appMetaData WHERE _id =? AND accountId=?;";
        // Requires both the app _id and the account to match. The first matching row is turned
        // into a StageRecord, and null is returned if there is none.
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


    public long deleteContinuousTracking(String trackId, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        long deletedRows = 0;
        try {
            // Returns the number of deleted rows. The result is 0 when nothing matched or the
            // delete threw.
            deletedRows = db.delete("continuousTrackingOffline", "_id=?", new String[]{trackId});
            Log.v("calrono", "deletedRows : " + deletedRows);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedRows;
    }

    public StageRecord getAppMetaDataByCode(String appCode, Context con, String accountId) {
        // Every metaData row of the account is parsed and checked for app_code, so the cost grows
        // with the number of stored apps. The first match wins.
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


    public LinkedHashMap<String, JSONObject> getOfflineReports2(String formId) {
        LinkedHashMap<String, JSONObject> offlineReports = new LinkedHashMap<>();

        // Only rows with status 'offline' are read. The LinkedHashMap keeps cursor order. If two
        // rows share a record _id, the later record replaces the earlier one but keeps the first
        // position.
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


    public void updateLeaveStatus(String leaveId, String status, String version, String reason, String currentAccountId) {
        String tbl = "UserLeaveInbox";
        // The table is chosen from the incoming status before "cancel-approved" is rewritten. That
        // means a "cancel-approved" update goes to UserLeaveInbox, even though it is stored as
        // "canceled".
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
            Log.i("updateResult", "updateLeave: " + (long) rowsAffected);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void resetSessionFlags(String accountId) {
        ContentValues contentValuesOut = new ContentValues();
        contentValuesOut.put("sessionFlag", 0);
        SQLiteDatabase db = getWritableDatabase();
        try {

            // Only rows of this account whose sessionFlag is 1 are cleared to 0.
            db.update("AttndPendingActions", contentValuesOut, "sessionFlag=? and accountId=?", new String[]{1 + "", accountId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void deleteClaim(String id) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.delete("Claims", "_id=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
