package mobi.calrono.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDatabase extends SQLiteOpenHelper {

	// attributes
	private Context context;

	/**
	 * 
	 * Get the Notification Counts from NotificationCount Table for given
	 * accountId
	 */
	public int getNotificationCount(String accountId) {
		int count = 0;
		if (accountId == null) {
			accountId = CacheStore.getString(context, "currentAccountId");
		}
		String selectQuery = "SELECT count FROM NotificationCount WHERE accountId=?;";

		SQLiteDatabase db = this.getReadableDatabase();
		// String.valueOf turns a null id into the text "null", because binding a null string
		// argument would throw.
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
		// Returns 0 when no row exists for the account or the read fails.
		return count;
	}

	/**
	 * 
	 * To mark the pending attendance actions synced after the server's
	 * response
	 */
	public void markAttendanceSynced(JSONArray results, String accountId) {
		if (results != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			for (int i = 0; i < results.length(); i++) {
				try {
					JSONObject result = results.optJSONObject(i);
					if (result != null) {
						// When "exist" is true, only the synced flag is set. Otherwise the stored
						// actionReport is also replaced by the server's "attendance" object.
						if (result.optBoolean("exist")) {
							ContentValues values = new ContentValues();
							values.put("synced", 1);
							// The sequence comes from optInt, so a missing action_sequence matches
							// actionSequence 0.
							String[] args = { String.valueOf(result.optInt("action_sequence")), accountId };
							int updateValue = db.update("AttendancePendingActions", values,
									"actionSequence=? AND accountId=?", args);
							Log.v("AttndTest", "exist true");
							Log.v("AttndTest", "updated rows - " + String.valueOf(updateValue));
						} else {
							ContentValues values = new ContentValues();
							// A missing "attendance" object makes toString throw. The catch is per
							// item, so the remaining results are still processed.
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
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "timestamp < ? AND accountId = ?";
		// The cutoff is a bare yyyy-MM-dd string compared as text. It only orders correctly
		// against timestamps that start with the same yyyy-MM-dd form. A time on the cutoff day
		// sorts after the bare date, so that whole day is kept.
		String[] args = { CalronoHelper.formatDateTime(new DateTime().minusDays(2), "yyyy-MM-dd"), accountId };
		int deletedRows = db.delete("tripMeterRawData", where, args);
		Log.v("calrono", String.valueOf(deletedRows));
	}

	// Insert Raw data to tripMeterRawData table
	public long insertTripMeterRawData(String activity, Location location, String accountId, String event,
			String timeStamp, boolean relevant, int interval, JSONObject speedData) {
		// Both null and an empty id fall back to the current account.
		if (accountId == null || accountId.equals("")) {
			accountId = CacheStore.getString(context, "currentAccountId");
		}
		SQLiteDatabase db = this.getWritableDatabase();

		long id = 0;
		try {
			ContentValues values = new ContentValues();
			// Without a location, the latitude, longitude and accuracy columns are left out of the
			// insert.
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
			// speedData must not be null. A missing "speed" or "distance" key gives NaN from
			// optDouble.
			values.put("speed", speedData.optDouble("speed"));
			values.put("distance", speedData.optDouble("distance"));

			id = db.insert("tripMeterRawData", null, values);
		} catch (Exception e) {
			Log.e("calrono", e.toString());
			e.printStackTrace();
		}

		// The value is the new row id, -1 if SQLite rejected the insert, or 0 if an exception was
		// thrown first.
		return id;
	}

	// Insert trip meter data to tripMeterV2Tbl table
	public long insertTripMeter(JSONObject tripDetails, String accountId, String fetchedDate) {
		if (accountId == null) {
			accountId = CacheStore.getString(context, "currentAccountId");
		}
		// The time part is dropped, so fetchedDate is stored as yyyy-MM-dd.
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
		// All rows are read, with no account filter.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query("tripMeterExtraData", null, null, null, null, null, null);
		JSONObject data = cursorToJsonObject(cursor);
		cursor.close();

		return data;
	}

	// To update CheckinsData by accountID to ensure that the checkins data is
	// synced
	public void markCheckinsSynced(String accountId, JSONArray result) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("synced", 1);

		// A null or empty result leaves every row untouched.
		if (result != null && result.length() > 0) {
			for (int i = 0; i < result.length(); i++) {
				// Only entries whose "exists" flag is false are marked. Each is matched by temp_id
				// against _id, among rows still unsynced for the account.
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

		if (viewtype == 0) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				Calendar cal = Calendar.getInstance();
				cal.setTime(sdf.parse(historyDate));

				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.setTime(sdf.parse(historyDate));
				// Moves to the last day of historyDate's month, taking month length into account.
				// For example, a 30-day month gives day 30, not 31.
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

				// Only viewtype 0 reaches here, so the concatenated value is always the literal 0.
				String query = "delete from AttendanceHistoryCache where viewType = " + viewtype
						+ " AND accountId = ? AND user_id = ? AND historyDate BETWEEN ? AND ?";
				// BETWEEN compares the dates as text. This matches date order because yyyy-MM-dd
				// is fixed-width and zero-padded.
				db.execSQL(query, new Object[] { String.valueOf(accountId), String.valueOf(userId), historyDate,
						sdf.format(cal.getTime()) });
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else {
			// Other view types delete only the single cached row for exactly historyDate.
			String where = "accountId=? AND viewType=? AND user_id=? AND historyDate=?";
			String[] args = { accountId, String.valueOf(viewtype), userId, historyDate };

			db.delete("AttendanceHistoryCache", where, args);
		}
	}

	// To save the retreived users data from server
	public void saveUsersAsync(final JSONObject object) {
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
					// The account id is read when the background task runs, not when
					// saveUsersAsync was called.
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
		ContentValues values = createUserValues(user);
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Insert failures are only printed. The caller gets no signal.
			db.insert("userTbl", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// To save the report rows to its offlineDD table
	public void insertOfflineData(JSONObject report, JSONArray ddKeys, String parentId, String status) {
		OfflineReportMapper mapper = new OfflineReportMapper();
		List<ContentValues> formattedValues = mapper.buildReportRows(report, ddKeys);

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		try {
			// Existing rows for this report are cleared inside the same transaction as the
			// inserts, so the old and new rows are committed as one change.
			deleteOfflineDdRows(report, ddKeys, parentId, db);

			for (ContentValues value : formattedValues) {
				value.put("status", status);
				// Each parentId and report _id pair has its own table, named
				// offlineDD_<parentId>_<reportId>.
				db.insert(quoteIdentifier("offlineDD_" + parentId + "_" + report.optString("_id")), null, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.reportAnomaly(context, e, report);
		}

		// This runs even after an exception was caught above, so the delete and any rows inserted
		// before the failure are committed together.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// To get a report from the offlineDD table by its id or temporary id
	public JSONObject getOfflineDdReport(String ddId, String parentId, String tempId, String reportId) {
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
		// Null means no matching row or a failed read or parse.
		return null;
	}

	// To get the offline data of a field of an app
	public JSONArray getOfflineDdData(String appId, String fieldId) {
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
				// Every path returns an array, never null. Unparsable or missing data gives an
				// empty one.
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
		Log.d("calrono", "Calling CacheSync updateCacheItem -> " + values.get("listId"));
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("options", values.get("options"));
			newValues.put("listId", values.get("listId"));
			newValues.put("version", values.get("version"));
			String where = "listId=? AND accountId=?";
			String[] args = { String.valueOf(values.get("listId")), accountId };
			// This only updates. When no row exists for this listId and account, nothing is
			// written.
			db.update("CacheList", newValues, where, args);
		} catch (Exception e) {
			Log.e("calrono", e.toString());
			e.printStackTrace();
		}
	}

	// To Update the AppMetaData table values according to appId, version,
	// metaData and appName
	public void updateAppMetaData(HashMap<String, String> values, String accountId) {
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
			// This only updates. A missing app row is not created here.
			db.update("appMetaData", newValues, where, args);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("calrono", "DB Error! " + e.toString());
		}

	}

	// To get geofence locations
	public JSONArray getGeofences(String accountId) {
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
						// Coordinates are ordered [longitude, latitude], which is the GeoJSON
						// order, not the column order.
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
						// The integer status column is exposed to callers as sync_status on the
						// parsed report.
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
				// A server report is matched to a local draft by either its server _id or its
				// temporary_report_id, because a draft saved offline may only know the temporary
				// id.
				if (draftReports.containsKey(result.optString("_id"))
						|| draftReports.containsKey(result.optString("temporary_report_id"))) {
					// the report has a local draft
					String status = "online";
					JSONObject draftReport = null;
					// The server _id key takes precedence over the temporary id when both match a
					// draft.
					if (draftReports.get(result.optString("_id")) != null) {
						draftReport = draftReports.get(result.optString("_id"));
					} else {
						draftReport = draftReports.get(result.optString("temporary_report_id"));
					}
					if (draftReport != null) {
						JSONObject unsavedValues = extractSavedReports(draftReport, result);
						// The report is stored as "draft" only when extractSavedReports returns
						// values. Otherwise it is stored as "online" even though a draft existed.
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
					// Reports present in getOfflineReports2 are skipped, so the server copy does
					// not replace a locally held offline version.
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
			// -1 signals failure the same way a rejected insert does.
			return -1;
		}
	}

	// To get the reports of an app that are not removed, newest first
	public JSONArray getAppReports(String appId, String accountId) {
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
						// Draft rows are flagged with draftReport=true so callers can tell them
						// apart from server copies.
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
		SQLiteDatabase db = this.getWritableDatabase();
		String id = report.optString("_id");
		String tempId = report.optString("temporary_report_id");
		ContentValues cValues = new ContentValues();
		// For "removed", only the status changes and the last stored report body is kept.
		if (!newStatus.equals("removed")) {
			cValues.put("report", report.toString());
		}
		cValues.put("status", newStatus);
		// Rows already marked "removed" are never updated here, so once removed, a report's status
		// and body stay as they are. Either the server id or the temporary id may match.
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

	public JSONArray getAttendanceHistory(JSONObject account, String accountId, String userId, String historyDate,
			int viewtype) {
		SQLiteDatabase db = this.getReadableDatabase();
		JSONArray reports = new JSONArray();
		String query;

		query = buildOfflineQuery(account, accountId, userId, historyDate, viewtype);

		// The query carries its own values, so no bind arguments are passed. Column 1 holds the
		// report JSON.
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				JSONObject obj = CalronoHelper.parseJson(cursor.getString(1));
				reports.put(obj);
			} while (cursor.moveToNext());
		}
		return reports;
	}

	// Quotes a table name so that it is read as a single identifier
	private static String quoteIdentifier(String name) {
		// Doubles any embedded double quote and wraps the whole name in double quotes, so a name
		// built from ids stays a single SQL identifier. For example, a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * The caller supplies the database, so this insert can take part in the caller's transaction.
	 * A null action is ignored.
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
}
