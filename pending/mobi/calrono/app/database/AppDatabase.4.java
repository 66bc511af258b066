package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobi.calrono.app.cartdata.InventoryHeader;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every table except offlineReadUnread and kurvz_Products is scoped by an accountId column. Many
 * methods take that id from the cached currentAccountId through the context field rather than from
 * an argument.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private Context context;

    /**
     * A key missing from the map gives a null value, which is stored as NULL in that column.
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

    public int getNextActionSequence(String accountId) {
        String selectQuery = "select max(actionSequence) from AttendancePendingActions where accountId = ?";
        SQLiteDatabase database = getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(accountId)});
            // max() with no GROUP BY always yields one row, holding NULL when the account has no
            // pending actions; Android's SQLite cursor reads that NULL as 0, so the first sequence
            // is 1. The -1 result is only reached on an exception.
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Each matching row's report text is parsed into a JSON object. The array is empty when
     * nothing matches or when reading fails.
     */
    public JSONArray getOfflineReports(Context context, boolean removed) {
        // Reports of the current account, either removed ones or ones still waiting to be sent
        String query = removed
                ? "select report, appId, accountId from AppReports where status = 'removed' AND accountId=?;"
                : "select report, appId, accountId from AppReports where status = 'offline' AND accountId=?;";
        // The account comes from the cached currentAccountId, not from any argument.
        String[] args = {String.valueOf(CacheStore.getString(this.context, "currentAccountId"))};
        JSONArray reports = new JSONArray();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                do {
                    reports.put(CalronoHelper.toJsonObject(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return reports;
    }

	public void deleteBugReports() {
        Log.d("calrono", "Calling removeBugReports");

        SQLiteDatabase db = getWritableDatabase();
        try {
            // This only deletes bug reports of the current account.
            String deleteStatement = "DELETE FROM BugReports WHERE accountId=?;";
            db.execSQL(deleteStatement,
                    new Object[]{String.valueOf(CacheStore.getString(this.context, "currentAccountId"))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void saveOfflineDropdownData(final String data, final String appId, final String fieldId) {
        // The write happens off the calling thread, so the row may not be there yet when this
        // method returns.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ContentValues values = new ContentValues();
                // This is insert-or-update on (appId, fieldId, current account). The update branch
                // leaves accountId out of the values because it is already fixed by the where
                // clause.
                if (!hasOfflineDropdown(appId, fieldId)) {
                    SQLiteDatabase database = getWritableDatabase();
                    try {
                        values.put("appId", appId);
                        values.put("fieldId", fieldId);
                        values.put("data", data);
                        // The account id is read when the background task runs, not when this
                        // method is called, so a switch of account in between stores the row under
                        // the new account.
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

    public void deleteAppRecord(String appId, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String deleteStatement = "DELETE FROM AppRecord WHERE appid=? AND accountId=?;";
            db.execSQL(deleteStatement, new Object[]{String.valueOf(appId), String.valueOf(accountId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
     * DISTINCT applies to the (product, value4) pair, so one product with several value4 values
     * yields several entries. Every entry starts unselected.
     */
    public ArrayList<InventoryHeader> getProductList(String whichColumn, String value1, String value2, String value3, String mainValue) {
        SQLiteDatabase database = getReadableDatabase();
        String productChainQuery = "select Distinct(product),value4 from kurvz_Products where value1 = ? and main_value = ? and value2 = ? and value3= ?";
        // Arguments go in the placeholder order value1, main_value, value2, value3. String.valueOf
        // turns a null argument into the text "null", so it matches that text rather than SQL
        // NULL.
        Cursor productChainCursor = database.rawQuery(productChainQuery, new String[]{String.valueOf(value1),
                String.valueOf(mainValue), String.valueOf(value2), String.valueOf(value3)});
        ArrayList<InventoryHeader> products = new ArrayList<InventoryHeader>();
        while (productChainCursor.moveToNext()) {
            InventoryHeader productHeader = new InventoryHeader();
            productHeader.setProduct(CalronoHelper.toJsonObject(productChainCursor.getString(productChainCursor.getColumnIndex("product"))));
            productHeader.setValue(productChainCursor.getString(productChainCursor.getColumnIndex("value4")));
            productHeader.setSelected(false);
            products.add(productHeader);
        }
        productChainCursor.close();
        return products;
    }

    public JSONObject getMetaJson(boolean isOffline, String id, String formattedTimeStamp, String appId, String accountId) {
        // id and formattedTimeStamp only matter for the offline lookup.
        if (isOffline) {
            return getOfflineReport(id, formattedTimeStamp, appId, accountId);
        } else {
            return getReport(appId, accountId);
        }
    }

    public void deleteDraftedMessages(String conversationID) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            // Drafts are scoped to the current account, so drafts of the same conversation id
            // under other accounts stay.
            String[] whereArgs = {conversationID, CacheStore.getString(context, "currentAccountId")};
            database.delete("DraftedMessages", "conversationID = ? and accountId=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void saveOfflineDropdownMetas(List<JSONObject> objects, String accountId) {
        if (objects != null && objects.size() > 0) {
            SQLiteDatabase database = getWritableDatabase();
            // The whole list is written in one transaction, so nothing is committed until
            // setTransactionSuccessful has run for every entry. A null or empty list never opens
            // the database.
            database.beginTransaction();

            for (int i = 0; i < objects.size(); i++) {

                JSONObject object = objects.get(i);
                ContentValues values = new ContentValues();
                values.put("accountId", accountId);
                values.put("ddId", object.optString("_id"));
                values.put("type", object.optString("type"));
                values.put("app_code", object.optString("app_code"));
                values.put("dd", object.toString());

                // Deleting before inserting keeps a single row per (accountId, ddId), even when
                // the same _id shows up twice in the list; the last occurrence is the one kept.
                database.delete("offlineDropdownMeta", "accountId=? AND ddId=?", new String[]{accountId, object.optString("_id")});

                long status = database.insert("offlineDropdownMeta", null, values);

                Log.v("offline_", "insert_meta " + status);
            }
            database.setTransactionSuccessful();

            database.endTransaction();
        }
    }

    public void deleteOfflineData() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Rows marked 'Not' are kept. Because != against NULL is never true in SQL, rows whose
            // takeMe is NULL are kept as well.
            String removeOfflineData = "DELETE FROM OfflineData where takeMe != 'Not' AND accountId=?;";
            db.execSQL(removeOfflineData,
                    new Object[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The columns form a chain: main_value, then value1 filtered by main_value, then value2 and
     * value3 filtered by every level above. For value4 the list holds the product column of each
     * matching row. Any other column name gives an empty list.
     */
    public ArrayList<String> getProductColumnValues(String whichColumn, String value1, String value2, String value3, String mainValue) {
        SQLiteDatabase database = getReadableDatabase();
        if (whichColumn.equalsIgnoreCase("main_value")) {
            // This query has no account filter, so the main values of every stored product are
            // listed.
            String mainValuesQuery = "select Distinct(main_value) from kurvz_Products";
            Cursor mainValuesCursor = database.rawQuery(mainValuesQuery, null);
            ArrayList<String> mainValues = new ArrayList<String>();
            while (mainValuesCursor.moveToNext()) {
                mainValues.add(mainValuesCursor.getString(mainValuesCursor.getColumnIndex("main_value")));
            }
            mainValuesCursor.close();
            // "none" is always offered first
            if (mainValues.contains("none")) {
                // Putting "none" at index 0 keeps it first whatever order the query returns.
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

    public boolean hasTripMeterData(String dateTime, String accountId) {
        CacheStore.getString(context, "currentAccountId");
        SQLiteDatabase db = this.getReadableDatabase();
        boolean result = false;
        String query = "select data from tripMeterV2Tbl where date=? and accountId=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(dateTime), String.valueOf(accountId)});

        try {
            // True as soon as one row exists for that date and account; the data itself is not
            // read.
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
     * Returns null, not an empty array, both when the account has no rows and on any error, so
     * callers must check for null. Each entry holds appid, version, stageAccess, admin_access and
     * access, taken from the stored metaData through StageRecord.
     */
    public JSONArray getAppMetaDataList(String accountId){
        // SQLite table names ignore case, so appMetaData here is the same table that
        // saveAppMetaData writes as AppMetaData.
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
                    JSONObject obj = CalronoHelper.createJson("appid",appId,"version",version,"stageAccess",stageAccess,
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
        // The table keeps one row per account: insert when getTeamMembers returns an empty array,
        // otherwise overwrite that account's row.
        if(member.length()==0)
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
     * Removes every listed _id for the account in one transaction.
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


    public JSONObject getLatestPendingActionReport(String accountId) {
        JSONObject actionReport=new JSONObject();
        // SQLite fills the bare actionReport column from the same row that holds
        // MAX(actionSequence), so this reads the report with the highest sequence for the account.
        String query = "SELECT actionReport, MAX(actionSequence) FROM AttendancePendingActions where accountId = ?";
        SQLiteDatabase database = getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                actionReport=CalronoHelper.toJsonObject(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

            return actionReport;
    }

    public void saveAppMetaData(HashMap<String, String> metaData, String accountId) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();
            for (String key : metaData.keySet()) {
                values.put(key, metaData.get(key));
            }
            // accountId is put after the map's entries, so it overrides any accountId key the map
            // carries. Every other key becomes a column name and has to match a column of the
            // table.
            values.put("accountId", accountId);
            database.insert("AppMetaData", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty array, when the account has no bug reports or when reading fails.
     * The column indexes below follow the order of the select list.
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
                CalronoHelper.putJson(report, "id", cursor.getInt(0));
                CalronoHelper.putJson(report, "device", cursor.getString(1));
                CalronoHelper.putJson(report, "account", cursor.getString(2));
                CalronoHelper.putJson(report, "user", cursor.getString(3));
                CalronoHelper.putJson(report, "error", cursor.getString(4));
                CalronoHelper.putJson(report, "extras", CalronoHelper.toJsonObject(cursor.getString(5)));
                CalronoHelper.putJson(report, "version", cursor.getString(6));
                CalronoHelper.putJson(report, "time", cursor.getString(7));
                CalronoHelper.putJson(report, "extra_info", cursor.getString(8));
                CalronoHelper.putJson(report, "type", cursor.getString(9));
                reports.put(report);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            return null;
        } finally {
            closeCursor(cursor);
        }
        return reports;
    }

    public void clearOfflineReadUnread(){
        SQLiteDatabase db = getWritableDatabase();
        try {
            // This has no account filter and clears the rows of every account.
            String deleteStatement = "DELETE FROM offlineReadUnread;";
            db.execSQL(deleteStatement);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the newest checkIn whose date is at or after the given date, or null when there is
     * none. Both the >= comparison and the ordering use the stored date values directly, so the
     * given date must be in the same format.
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
                return CalronoHelper.toJsonObject(cursor.getString(0));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            cursor.close();
        }
        return null;

    }

    public void saveCacheItem(HashMap<String, String> values, String accountId) {
        Log.d("calrono", "Calling CacheSync insertCacheItem -> " + values.get("listId"));
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues snippetValues = new ContentValues();
            snippetValues.put("options", values.get("options"));
            snippetValues.put("listId", values.get("listId"));
            snippetValues.put("version", values.get("version"));
            snippetValues.put("accountId", accountId);
            // This is a plain insert, so saving the same listId again adds another row rather than
            // replacing the old one.
            db.insert("CacheList", null, snippetValues);
        } catch (Exception x) {
        	Log.e("calrono", x.toString());
            x.printStackTrace();
        }
    }

    public long saveAppReport(JSONObject report, String status, String appId, String accountId) {
        // A null accountId falls back to the current account. The result is the new row id, or -1
        // when the insert fails or throws.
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
            // This is set after the report map, so it wins over any accountId key the map has.
            snippetValues.put("accountId", accountId);

            lastRowId = db.insert("AppReports", null, snippetValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastRowId;
    }

    public JSONArray getLeaveBalance(){
        String queryLeaveBalance = "SELECT data FROM LeaveBalance WHERE accountId=?;";
        SQLiteDatabase database = getWritableDatabase();
        Cursor leaveBalanceCursor = null;
        JSONArray data=new JSONArray();
        try {
            leaveBalanceCursor = database.rawQuery(queryLeaveBalance,
                    new String[]{String.valueOf(CacheStore.getString(context, "currentAccountId"))});
            // Only the first row is read; the result stays an empty array when the account has
            // none.
            if (leaveBalanceCursor.moveToFirst()) {
                data=CalronoHelper.toJsonArray(leaveBalanceCursor.getString(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(leaveBalanceCursor);

        }
        return data;
    }

    public void saveCachedConversation(ArrayList<JSONObject> conversation, String conversationId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // This clears every cached conversation of the current account, not only
            // conversationId, so at most one conversation stays cached per account.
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
            // Without extended, extra_info and type are not written and keep whatever default the
            // columns have.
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


    public void saveProductsCategories(JSONArray productCategories, String accountId) {

        if (productCategories != null && productCategories.length() != 0) {
            SQLiteDatabase database = getWritableDatabase();
            for (int i = 0; i < productCategories.length(); i++) {
                JSONObject object = productCategories.optJSONObject(i);

                // This is an upsert on (_id, accountId): new categories are inserted, known ones
                // get their category JSON replaced. A null or empty array writes nothing.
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
}
