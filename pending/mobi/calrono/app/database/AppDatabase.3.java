package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.FieldValueConverter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles and manages SQLite database writes and queries of the local application
 */
public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Used here to read "currentAccountId" from CacheStore.
     */
    private Context context;

    /**
     * Returns a JSON array of the team members of the current logged in user
     *
     * @param accountId
     * @return
     */
    public JSONArray getTeamMembers(String accountId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectTeamMembers = "SELECT * FROM TeamMembers WHERE accountId=?";
        // String.valueOf turns a null account id into the text "null", not SQL NULL.
        Cursor cursor = db.rawQuery(selectTeamMembers, new String[]{String.valueOf(accountId)});
        JSONArray teamMembers = new JSONArray();
        // Each row replaces the previous array, so the last row wins. With no rows the result is
        // an empty array. A row with malformed JSON leaves the previous value in place.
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

                String inner_value = converter.resolveCompositeId(dropdownAppFields.optJSONObject(j), category).toString().trim();

                // A blank resolved value is stored as "none".
                if (inner_value.equalsIgnoreCase(""))
                    inner_value = "none";

                // Fields are placed by index: 0 becomes main_value, 1 to 4 become value1 to
                // value4, and any fields past index 4 are ignored.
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
        ContentValues values = new ContentValues();
        JSONObject cards = getLeaveLanding(accountId);
        SQLiteDatabase db = getWritableDatabase();
        // An empty object from getLeaveLanding means "no row yet" and leads to an insert. Any
        // other result updates the existing row.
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
        Calendar c = Calendar.getInstance();
        c.add(Calendar.WEEK_OF_YEAR, -2);
        String twoWeeksAgo = CalronoHelper.formatDate(c.getTime(), "yyyy-MM-dd");
        SQLiteDatabase db = getWritableDatabase();

        // Dates are stored as "yyyy-MM-dd", so comparing them as text orders them by date. With
        // "<=", a row dated exactly two weeks ago is also removed.
        db.delete("tripMeterV2Tbl", "date<=?", new String[]{twoWeeksAgo});

    }


    /**
     * Return a JSON array of all the dashboards that the user have
     *
     * @return
     */
    public JSONArray getDashboards() {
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
                // If the stored dashboard JSON cannot be parsed, that whole dashboard is skipped,
                // because it is added only after parsing succeeds.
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
        // Random (version 4) UUID, 36 characters in its string form.
        return UUID.randomUUID().toString();
    }

    /**
     * Deletes the reports based on the given id
     *
     * @param id1
     * @param id2
     */
    public void deleteReports(String id1, String id2) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            // Removes rows matching either id. Failures are logged and not rethrown.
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

        String condition;
        if (types.length() > 0 && statuses.length() > 0) {
            condition = "";
            // Every type is paired with every status and the pairs are joined by OR. For types [a,
            // b] and statuses [x, y] this gives four "(type AND status)" groups. Statuses are
            // lowercased; types are used as given.
            for (int i = 0; i < types.length(); i++) {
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
                // The name becomes a prefix match by appending "%". Any "%" or "_" inside the name
                // also acts as a LIKE wildcard. sqlEscapeString quotes each value and doubles its
                // single quotes.
                condition += "and " + "name" + " like " + DatabaseUtils.sqlEscapeString(name + "%");
            }

        } else if (types.length() == 0 && statuses.length() == 0 && name != null && !name.equals("")) {
            condition = null;
            if (name != null && !name.equals("")) {
                condition = " " + "name" + " like " + DatabaseUtils.sqlEscapeString(name + "%");
            }
        } else {
            // This branch covers exactly one list being non-empty, or both lists and the name
            // being empty. In the all-empty case the result is an empty string.
            condition = "";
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
                condition += "and " + "name" + " like " + DatabaseUtils.sqlEscapeString(name + "%");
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
        AsyncTask<Void, Void, Void> databaseTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void[] objects) {
                SQLiteDatabase sqLiteDatabase = getWritableDatabase();

                // The old rows for both ids are deleted before the new report is inserted, so the
                // insert is not wiped out by its own cleanup.
                sqLiteDatabase.beginTransaction();
                deleteReportsIn(reportId1, reportId2, sqLiteDatabase);
                insertAppReport(report, tableName, lang, key);
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                return null;
            }
        };

        // Runs on the shared pool and returns at once. Callers cannot assume the rows are replaced
        // when this method returns.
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
        SQLiteDatabase db = this.getWritableDatabase();
        String reportRecordId = report.optString("_id");
        String temporaryReportId = report.optString("temporary_report_id");

        String select;
        String[] selectArgs;

        // An empty temporary id falls back to a single-id lookup, so an empty string is never used
        // as a key.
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
            // Only the first returned row is checked, and only a "draft" status gives a result.
            // When both ids match, the query has no ORDER BY, so which row comes first is not
            // fixed.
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
        // count(report) skips rows whose report is NULL.
        String count = "select count(report) from temp_contacts";
        SQLiteDatabase sldb = this.getReadableDatabase();
        Cursor cursor = sldb.rawQuery(count, null);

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
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        // Each item yields its own CREATE TABLE statement, and all of them run inside one
        // transaction.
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
        // Uses the caller's database object, so the delete is part of any transaction the caller
        // has open.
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

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;
        String message = null;

        try {

            String selectThreads = "SELECT message FROM DraftedMessages where conversationID =? AND accountId=?;";
            // Drafts are scoped to the account stored under "currentAccountId". The result is null
            // when no row matches or the query fails.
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
        // As with team members, the last row wins and no rows gives an empty array.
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
        // A non-null input array is appended to in place and returned as the same instance.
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
                    // There is one table per account and app. Account "a1" with app "x9" reads
                    // offlineDD_a1_x9. If an app's table is missing, the query throws, the catch
                    // handles it, and that app is skipped.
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
        String selectThreads = "SELECT comments FROM FeedComments where feedId = ? AND accountId=?;";
        String[] selectArgs = new String[]{String.valueOf(feedId), String.valueOf(CacheStore.getString(context, "currentAccountId"))};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {

            cursor = db.rawQuery(selectThreads, selectArgs);
            if (cursor.moveToFirst()) {
                //cursor String column index is 0
                JSONArray comments = CalronoHelper.parseJsonArray(cursor.getString(0));
                // This method never returns null. A missing row, an unparsable value or an error
                // all give an empty array.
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
     * @param fromDate1
     * @param toDate
     * @param filterUserId
     * @return
     */
    public JSONArray getTripMeterData(String fromDate1, String toDate, String filterUserId) {
        String accountId = filterUserId;
        // A null filterUserId falls back to the current account.
        if (accountId == null) {
            accountId = CacheStore.getString(context, "currentAccountId");
        }

        String fromDate1Str = CalronoHelper.reformatDateStr(fromDate1, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd");
        // Input dates are "dd-MM-yyyy HH:mm:ss" and are cut to "yyyy-MM-dd" to match the stored
        // column. An empty toDate makes the range a single day, and BETWEEN includes both ends.
        // toDate must not be null.
        String toDateStr = (toDate.equals("")) ? fromDate1Str : CalronoHelper.reformatDateStr(toDate, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd");
        String selectContinuousTrip = "select data, date from tripMeterV2Tbl WHERE date BETWEEN ? AND ? AND accountId=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectContinuousTrip, new String[]{String.valueOf(fromDate1Str), String.valueOf(toDateStr), String.valueOf(accountId)});
        String prevDate = "";
        JSONArray dataArray = new JSONArray();
        JSONArray innerTripsArray = new JSONArray();
        JSONObject object = new JSONObject();
        try {

            if (cursor.moveToFirst()) {

                // Rows are grouped into runs with the same date. Rows dated D1, D1, D2 give
                // [{trips:[t1,t2]}, {trips:[t3]}]. The query has no ORDER BY, so a date that comes
                // back after a different date starts a new group instead of joining the earlier
                // one. Group objects hold only "trips", not the date.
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

                // The last run never meets a new date, so it is closed here after the loop. A row
                // with malformed JSON jumps to the catch, so only groups closed before that row
                // are returned.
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

        String selectLeaveRequests = "";
        JSONArray leaveRequests = new JSONArray();
        boolean hasFilter;
        hasFilter = filter != null;
        hasFilter = hasFilter && !"".equals(filter);

        // Only the manager inbox selects is_reportee, so the two column lists differ by that one
        // column.
        if (selectedInbox.equals("ManagerLeaveInbox")) {

            // The filter is raw SQL placed inside parentheses, so an OR in it cannot escape the
            // accountId condition. selectedInbox is used directly as the table name.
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

        String selectUser = "select _id, data from Users where _id = ? AND accountId=?;";
        String[] selectArgs = new String[]{String.valueOf(id), String.valueOf(CacheStore.getString(context, "currentAccountId"))};
        JSONObject user = new JSONObject();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(selectUser, selectArgs);
            // If several rows match, the last one wins. No match gives null. On an exception, the
            // value built before the failure is returned.
            if (cursor.moveToFirst()) {
                do {
                    String userIdStr = null;
                    user = CalronoHelper.parseJson(cursor.getString(1));
                    //cursor String column index is 0
                    userIdStr = cursor.getString(0);
                    CalronoHelper.putSafe(user, "user_id", userIdStr);
                    // isCachedData marks the result as read from the local cache. user_id is
                    // copied from the _id column.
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

        JSONArray offlineData = new JSONArray();
        // A null accountId falls back to the current account.
        if (accountId == null) {
            accountId = CacheStore.getString(context, "currentAccountId");
        }

        // At most 100 rows per call, in no set order.
        String selectContinuousTrip = "select data from continuousTrackingOffline where accountId=? limit 100";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectContinuousTrip, new String[]{String.valueOf(accountId)});
        try {

            if (cursor.moveToFirst()) {
                do {
                    // A row with malformed JSON ends the loop; rows read before it are kept.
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
        // The last row wins, and no rows gives an empty object.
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
                    // The second column is stored as "appid" or "listId", depending on which table
                    // was read. "access" exists only for AppRecord.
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


}
