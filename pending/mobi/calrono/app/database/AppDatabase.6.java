package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.BatteryOptimizationHelper;
import mobi.calrono.appsv2.ActionMarker;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppDatabase extends SQLiteOpenHelper {
	
	private Context context;
	
	public void insertGeofence(JSONObject geofence, String accountId) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// optString and optInt fall back to "" and 0 when a key is missing, so incomplete
		// geofences are still inserted with those defaults.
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
	
	public int searchTempContacts(String query, ActionMarker marker) {
		SQLiteDatabase mDb = this.getReadableDatabase();
		loadContactsMeta();
		JSONArray objects = new JSONArray();
		// The query is bound as a parameter, but any % or _ inside it still act as LIKE wildcards.
		// At most 100 rows are read, and only their count is returned.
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
		// Anything other than 3 is reduced to its parity and compared as text, so 0 and 2 give "0"
		// while 1 gives "1".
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
	
	public void replaceInboxCache(ArrayList<JSONObject> item_arr) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		
		try {
			// Only the current account's cached items are replaced; other accounts' inbox rows
			// stay.
			mDb.execSQL("DELETE FROM MsgsInboxCache WHERE accountId=?;",
					new Object[] { String.valueOf(CacheStore.getString(this.context, "currentAccountId")) });
			
			for (int i=0; i < item_arr.size(); i++) {
				JSONObject item = item_arr.get(i);
				String conversation_id = item.optString("_id");
				ContentValues values = new ContentValues();
				// Items lacking _id are stored with an empty conversation id, since optString
				// falls back to "".
				values.put("conversaton_id", conversation_id);
				values.put("inbox_item", item.toString());
				values.put("accountId", CacheStore.getString(this.context, "currentAccountId"));
				mDb.insert("MsgsInboxCache", null, values);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void insertPendingConversation(JSONObject conversation, String accountId) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		
		try {
			
			JSONArray msg_arr = conversation.optJSONArray("messages");
			for (int i=0; i < msg_arr.length(); i++) {
				// Messages without a temp_id are skipped. Every message that has one gets its own
				// row holding the whole conversation, so a conversation with three such messages
				// is stored three times.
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
	
	public void saveTopLeaveTakers(String accountId, String topLeaveTakers) {
		ContentValues values = new ContentValues();
		JSONArray top_leave_takers = getTopLeaveTakers(accountId);
		
		SQLiteDatabase mDb = getWritableDatabase();
		// An empty result is taken to mean this account has no row yet, so one row per account is
		// kept and later saves overwrite it.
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
	
	public void deleteAppReports(String key) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		try { 
			mDb.delete("AppReports", "accountId=? and id=?", new String[] { CacheStore.getString(this.context, "currentAccountId"), key });
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public String getMonitors(String appId, String accountId) {
		// A null account falls back to the current account. Only the first matching row is read,
		// and null means no row or a failed query.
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
		// -1 matches the value insert() returns on failure, so callers check a single sentinel.
		return -1;
	}
	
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

	public void deleteAppReportsForApp( String appId,String key) {
		SQLiteDatabase mDb = this.getWritableDatabase();
		try { 
			mDb.delete("AppReports", "appId=? and accountId=? and id=?", new String[] { appId, CacheStore.getString(this.context, "currentAccountId"), key });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject findBlockingAttendanceAccount(Context context, JSONArray accounts, ArrayList<String> excludedIds) {
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.optJSONObject(i);
			String id = account.optString("accountId");
			// The first account that is still logged in to attendance or still has pending offline
			// actions is returned. Its errorMessage is written into the passed JSON object itself.
			if (excludedIds.size() > 0 && excludedIds.contains(id)) {
				continue;
			}

			JSONArray pendingActions = getPendingAttendanceActions(id);
			// The logged-in check comes before the pending-actions check, so its message wins when
			// both apply.
			if (isAttendanceLoggedIn(id)) {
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
	
	public JSONArray getAttendanceActionsForMonth(String accountId,
			int month, int year) {
		// The month is zero-padded to match strftime('%m'), which always gives two digits, so 3
		// becomes "03".
		String mMonth = (month < 10) ? "0" + month : "" + month;
		JSONArray objects = new JSONArray();
		String mYear = String.valueOf(year);
		String mAccountId = String.valueOf(accountId);
		String subQuery = "(select min(actionSequence) from AttendancePendingActions "
				+ "where strftime('%m', actionDate) = ?"
				+ " AND strftime('%Y', actionDate) = ?"
				+ " AND action = 'login' AND accountId = ?)";

		// This returns the month's rows from its first login onwards, so entries logged before
		// that first login are left out. If the month has no login, min() yields NULL, the >= test
		// is never true and the result is empty.
		String query = "SELECT actionReport FROM "
				+ "AttendancePendingActions where strftime('%m', actionDate) = ?"
				+ " AND strftime('%Y', actionDate) = ?"
				+ " AND actionSequence >= "
				+ subQuery
				+ " AND accountId = ?"
				+ " ORDER BY actionSequence ASC";

		SQLiteDatabase mDb = this.getWritableDatabase();
		
		try {
			// The bind order follows the placeholders: month and year for the outer query, then
			// month, year and account for the subquery, then the outer account.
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
	
	public void saveUsersOnLeave(String accountId, String usersOnLeave) {
		ContentValues values = new ContentValues();
		JSONObject users_on_leave = getUsersOnLeave(accountId);
		
		SQLiteDatabase mDb = getWritableDatabase();
		// As with the top leave takers, an empty object means insert, and anything else updates
		// the account's existing row.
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
	
	public void deleteAccountData(String id) {
		
		SQLiteDatabase mDb = this.getWritableDatabase();
		
		String query1 = "DELETE FROM AppRecord WHERE accountId=?;";
		String query2 = "DELETE FROM appMetaData WHERE accountId=?;";
		Object[] args = new Object[] { String.valueOf(id) };
		
		try {
			// Only the app records and app metadata of this account are removed; its other tables
			// are left as they are.
			mDb.execSQL(query1, args);
			mDb.execSQL(query2, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public JSONArray getAttendanceActionsAfterSequence(int ver, String accountId) {
		// ver is an int, so concatenating it adds only digits to the SQL. Only actions strictly
		// after that sequence are returned.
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

	public void insertDdReports(JSONObject sch_info, JSONArray reports, String writeType, String status) {
		OfflineReportMapper reportMapper = new OfflineReportMapper();
		Date prepareStartTime = Calendar.getInstance().getTime();
		List<ContentValues> offlineReportContentValues = reportMapper.buildReportRows(sch_info,reports);
		Date prepareEndTime = Calendar.getInstance().getTime();
		// The row count is passed along so the logged duration can be put in relation to the batch
		// size.
		Log.v("syncLogDD", "time taken for prepare "+offlineReportContentValues.size() +" reports "+ formatDuration(prepareStartTime,prepareEndTime,offlineReportContentValues.size()));


		SQLiteDatabase mDb = this.getWritableDatabase();
		// All rows of one batch are written in a single transaction. insert() reports a failing
		// row as -1 rather than throwing, so one bad row does not undo the others.
		mDb.beginTransaction();
		Log.v("syncLogDD", "batch insertion count: " + offlineReportContentValues.size());
		Date sTime = Calendar.getInstance().getTime();
		for (ContentValues row: offlineReportContentValues) {
			row.put("status", status);
			// Each schedule and write type has its own table, named for example
			// offlineDD_sync_abc. The name is built from outside values, so it is quoted as an
			// identifier rather than pasted in bare.
			mDb.insert(quoteIdentifier("offlineDD_" + writeType +"_" + sch_info.optString("_id")), null, row);
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		Date endTime = Calendar.getInstance().getTime();
		Log.v("syncLogDD", "time taken for transactions "+ formatDuration(sTime,endTime,offlineReportContentValues.size()));

	}
	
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
	 * Embedded double quotes are doubled, so a"b becomes "a""b" and cannot end the identifier
	 * early.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	public boolean tableExists(String tableName, SQLiteDatabase mDb) {
		// The name is matched exactly against sqlite_master and limited to tables, so views and
		// indexes with that name do not count.
		Cursor mCur = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { String.valueOf(tableName) });
		if (mCur.getCount() > 0) {
			return true;
		}
		mCur.close();
		return false;
	}
	
	public ArrayList<JSONObject> getAppMetaList(String currentAccountId) {
		SQLiteDatabase mDb = getReadableDatabase();
		
		// Rows are ordered by app name. Each becomes an item whose info line joins the localized
		// "version" label with the stored version.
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
	 * This reads through the handle it is given rather than opening the helper again. A serverFlag
	 * of 1 maps to true and any other value to false. An exception stops the copy for all
	 * remaining rows.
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
	
	public long insertContinuousTracking (JSONObject trackingData, String docId, String account) {
		
		// With automatic time off, nothing is stored. The event is noted in the extra-data table
		// and -1 is returned, the same value as a failed insert.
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
	
	public void updateAppRecord(HashMap<String, String> extras,
			String currentAccountId) {
		Log.d("calrono", "AppRecord update");
		SQLiteDatabase mDb = this.getWritableDatabase();
		String appname = extras.get("appname");
		String version = extras.get("version");
		String pages = extras.get("pages");
		String appid = extras.get("_id");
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
			// This only updates rows. If no AppRecord row matches the app and account, nothing is
			// written. Keys absent from extras are stored as null.
			mDb.update("AppRecord", values, "appid=? and accountId=?", args);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("calrono", "ERROR" + e.toString());
		}
	}
	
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
			// The per-schedule offline DD tables are dropped only after every DELETE has run. A
			// failing statement skips the rest of the list and the drop.
			dropOfflineDdTables();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int countAppMetaData(String accountId){
		SQLiteDatabase dbHelper = getReadableDatabase();
		int count = 0;
		// A failed query reports 0, the same as an account with no metadata.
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
}
