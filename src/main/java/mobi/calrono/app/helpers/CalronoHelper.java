/*
 * Static helpers shared across the app: request headers built from cached credentials, JSON array
 * and date, number and distance formatting, account settings read from CacheStore and
 * SharedPreferences, and offline-sync routines. The sync routines turn locally stored reports,
 * claims, contacts and manager actions into server requests, then write the replies back into
 * AppDatabase and announce them with broadcasts. Most state lives outside the class, keyed by
 * account id in CacheStore ("currentAccountId", "userDetails_<id>", "accountDetails",
 * "workdayProfiles_<id>") and in per-account preference files. Push messages enter through
 * handleSyncPush, which caches the latest version code, prompts for updates, and starts throttled
 * app syncs and token re-registration. Logout unregisters the token off the main thread first,
 * then clears alarms, preferences, services and CacheStore in that order, because the clearing
 * steps read the cached account list.
 */
package mobi.calrono.app.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.InstanceIdResult;


import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.NetworkChangeReceiver;
import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.converters.ResolvedFieldMerger;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.gcm.MyGcmListenerService;
import mobi.calrono.app.gcm.NotificationRouter;
import mobi.calrono.app.multipart.FormPartsWriter;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.sync.SyncRequestTask;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.notifier.AttendanceAlarmCanceller;
import mobi.calrono.app.systemapps.attendance.notifier.AttendanceAlarmScheduler;
import mobi.calrono.app.systemapps.attendance.notifier.IdleTimerService;
import mobi.calrono.app.systemapps.attendance.notifier.NotifierReceiver;
import mobi.calrono.app.systemapps.attendance.notifier.NotifierService;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.BatteryOptimizationHelper;
import mobi.calrono.app.util.NetworkRequestHeaders;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.FieldValueConverter;
import mobi.calrono.appsv2.CalronoAppUpdateInfoActivity;
import mobi.calrono.appsv2.StageValues;
import mobi.calrono.appsv2.TrackingService;
import mobi.calrono.appsv2.UserProfileActivity;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import app.fields.MtokenStore;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalronoHelper {

  /**
   * Starts at 1; the AtomicInteger lets concurrent callers increment and read it without a lock.
   */
  private static final AtomicInteger pushMessageCounter = new AtomicInteger(1);

  /**
   * Public mutable counters shared through the class; no method in this class reads or writes
   * them, so callers give them their meaning.
   */
  public static int syncCounter;
  public static int activeSyncCount;

  /**
   * Takes "mtoken" from the given account's cached user details and sends it as HTTP Basic
   * authorization. It is Base64-encoded with NO_WRAP so no line break lands inside the header
   * value; a token "abc" gives "Basic YWJj". A missing token reads as "" and yields "Basic " with
   * nothing after it. After the shared headers are set, MtokenStore.isMtokenValid receives the
   * token and the request URL; its return value is not used here.
   */
  public static void setAuthHeadersForAccount(HttpURLConnection conn, Context context, String accountId) {
    JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + accountId);
    String mToken = userDetails.optString("mtoken");
    String mTokenM = "Basic " + new String(Base64.encode(mToken.getBytes(), Base64.NO_WRAP));
    conn.setRequestProperty("Authorization", mTokenM);
    setCommonHeaders(conn, context);
    MtokenStore.isMtokenValid(context, accountId, mToken, conn.getURL().toString());
  }

  /**
   * Same header pair as setAuthHeadersForAccount, but for the account stored under
   * "currentAccountId" and without the MtokenStore check.
   */
  public static void setAuthHeaders(HttpURLConnection conn, Context context) {
    String accountId = CacheStore.getString(context, "currentAccountId");
    JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + accountId);
    String mToken = userDetails.optString("mtoken");
    String mTokenM = "Basic " + new String(Base64.encode(mToken.getBytes(), Base64.NO_WRAP));
    conn.setRequestProperty("Authorization", mTokenM);
    setCommonHeaders(conn, context);
  }

  /**
   * Shared client headers for HttpURLConnection. addCommonHeaders sends the same six for OkHttp,
   * so a header added to one should be added to the other to keep both request paths alike.
   */
  public static void setCommonHeaders(HttpURLConnection conn, Context context) {
    conn.setRequestProperty("appos", "android");
    conn.setRequestProperty("appversion", getAppVersionName(context));
    conn.setRequestProperty("APPVERSIONNO", String.valueOf(getAppVersionCode(context)));
    conn.setRequestProperty("notificationEnabled", notificationEnabledStatus(context));
    conn.setRequestProperty("batteryRestrictionsEnabled", batteryRestrictionStatus(context));
    conn.setRequestProperty("flavour", "calrono");
  }

  /**
   * Reports "true" or "false", or "failed" when the check throws, so a failing system call does
   * not stop header building.
   */
  private static String notificationEnabledStatus(Context context) {
    try {
      return NotificationManagerCompat.from(context).areNotificationsEnabled() ? "true" : "false";
    } catch (Exception e) {
      logToCrashlytics("exception while checking notification enabled status");
      return "failed";
    }
  }

  /**
   * Same three-way result as notificationEnabledStatus, using BatteryOptimizationHelper.
   */
  private static String batteryRestrictionStatus(Context context) {
    try {
      return BatteryOptimizationHelper.isBatteryRestricted(context) ? "true" : "false";
    } catch (Exception e) {
      logToCrashlytics("exception while checking battery restrictions enabled status");
      return "failed";
    }
  }

  /**
   * Crashlytics errors are swallowed, so a log call made from a catch block cannot throw again.
   */
  public static void logToCrashlytics(String message) {
    try {
      FirebaseCrashlytics.getInstance().log(message);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses addHeader, which appends, so calling this twice on one builder sends duplicate header
   * lines; setRequestProperty in setCommonHeaders replaces instead.
   */
  public static void addCommonHeaders(Request.Builder builder, Context context) {
    builder.addHeader("appos", "android");
    builder.addHeader("appversion", getAppVersionName(context));
    builder.addHeader("APPVERSIONNO", String.valueOf(getAppVersionCode(context)));
    builder.addHeader("notificationEnabled", notificationEnabledStatus(context));
    builder.addHeader("batteryRestrictionsEnabled", batteryRestrictionStatus(context));
    builder.addHeader("flavour", "calrono");
  }

  /**
   * Combines name and code: name "2.3" with code 41 gives "2.3(41)". Returns "" when the package
   * lookup fails.
   */
  public static String getAppVersionName(Context context) {
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return pInfo.versionName + "(" + pInfo.versionCode + ")";
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("calrono", e.toString() + " while retrieving app version!");
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Returns -1 when the lookup fails, which makes isAppUpdateAvailable treat any cached latest
   * code of 0 or more as newer.
   */
  public static int getAppVersionCode(Context context) {
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("calrono", e.toString() + " while retrieving app version!");
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * Creates the Camera_Original folder under DocumentHelper's internal files directory on first
   * use. mkdir makes one level, so the parent must already exist, and the path is returned even if
   * creation fails.
   */
  public static String getCameraDir(Context context) {
    String camera_path = DocumentHelper.getInternalFilesDir(context) + "/Camera_Original";
    File directory = new File(camera_path);
    if (!directory.exists()) {
      directory.mkdir();
    }
    return camera_path;
  }

  /**
   * Prefers the app's external files directory and falls back to internal storage when external
   * storage is unavailable (null). The Freedraw_Image folder itself is not created here.
   */
  public static String getFreedrawDir(Context context) {
    if (context.getExternalFilesDir(null) != null) {
      return context.getExternalFilesDir(null) + "/Freedraw_Image";
    } else {
      return context.getFilesDir() + "/Freedraw_Image";
    }
  }

  /**
   * Follows a chain of dropdowns sourced from another app: while the field has type "dd", source
   * "app" and a non-empty display_fields array, it recurses into the first display field. A field
   * of any other kind, or one with no display fields, is returned as given. The result is the
   * nested object itself, not a copy.
   */
  public static JSONObject unwrapDisplayField(JSONObject field) {
    if (field.optString("type").equals("dd") && field.optString("source").equals("app")) {
      JSONArray displayFields = field.optJSONArray("display_fields");
      if (displayFields != null && displayFields.length() > 0) {
        field = unwrapDisplayField(displayFields.optJSONObject(0));
      }
    }
    return field;
  }

  /**
   * A null or empty accountId falls back to the current account. Returns null when no details are
   * cached for that account or they hold no "userid".
   */
  public static String getUserId(Context context, String accountId) {
    Log.d("NPE", "AccountId -- " + accountId);
    if (accountId == null || accountId.equals("") ) {
      accountId = CacheStore.getString(context, "currentAccountId");
      Log.d("NPE", "current Account -- " + accountId);
    }
    JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + accountId);
    Log.d("NPE", "UserDetailsModel -- " + userDetails);
    return userDetails != null ? userDetails.optString("userid", null) : null;
  }

  /**
   * Linear scan of the cached accountDetails list; the first entry whose accountId matches
   * supplies the name. Returns null for a null id, for no match, or for a match without a name.
   */
  public static String getAccountName(Context context, String accountId) {
    String name = null;
    if (accountId == null) {
      return null;
    }
    JSONArray accounts = CacheStore.getJsonArray(context, "accountDetails");
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.optJSONObject(i);
      if (accountId.equals(account.optString("accountId"))) {
        name = account.optString("name", null);
        break;
      }
    }
    return name;
  }

  /**
   * False when "email_enabled" is absent; the cached user details for the account must exist.
   */
  public static boolean isEmailEnabled(Context context, String accountId) {
    return CacheStore.getJsonObject(context, "userDetails_" + accountId).optBoolean("email_enabled", false);
  }

  /**
   * Replaces the element at position in place. org.json pads with nulls when position is past the
   * end; a negative position throws inside put, which is caught, leaving the array unchanged.
   */
  public static void setArrayAt(JSONArray jsonArray, JSONObject jsonObject, int position) {
    try {
      jsonArray.put(position, jsonObject);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies the array into a list, inserts at position and returns a new array, leaving the input
   * untouched; a null input counts as empty. Position must lie in 0..length, because ArrayList.add
   * throws outside that range and nothing here catches it. Example: [a, b] with position 1 gives
   * [a, x, b].
   */
  public static JSONArray insertAt(JSONArray jsonArray, JSONObject jsonObject, int position) {
    List<JSONObject> list = new ArrayList<>();
    if (jsonArray != null) {
      int len = jsonArray.length();
      for (int i = 0; i < len; i++) {
        list.add(jsonArray.optJSONObject(i));
      }
    }
    list.add(position, jsonObject);
    return new JSONArray(list);
  }

  /**
   * Returns a new array with jsonObject first; a null input gives a one-element array. Elements
   * that are not objects come through as null from optJSONObject.
   */
  public static JSONArray prependToArray(JSONArray jsonArray, JSONObject jsonObject) {
    ArrayList<JSONObject> list = new ArrayList<JSONObject>();
    list.add(jsonObject);
    if (jsonArray != null) {
      int len = jsonArray.length();
      for (int i = 0; i < len; i++) {
        list.add(jsonArray.optJSONObject(i));
      }
    }
    return new JSONArray(list);
  }

  /**
   * Returns null instead of throwing when the key is absent or its value is not an array; the
   * stack trace is still printed.
   */
  public static JSONArray optJsonArray(JSONObject json, String key) {
    try {
      return json.getJSONArray(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Unlike prependToArray, the input must not be null. Elements pass through getJsonObject, so
   * non-object entries become null in the new array.
   */
  public static JSONArray appendToArray(JSONArray jsonArray, JSONObject jsonObject) {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < jsonArray.length(); i++) {
      list.add(getJsonObject(jsonArray, i));
    }
    list.add(jsonObject);
    return new JSONArray(list);
  }

  /**
   * Returns a new reversed array. The declared type is Object, so callers need a cast to use it as
   * a JSONArray.
   */
  public static Object reverseArray(JSONArray jsonArray) {
    List<JSONObject> list = toList(jsonArray);
    Collections.reverse(list);
    return new JSONArray(list);
  }

  /**
   * Case-insensitive substring match on the string form of key. An empty query matches every
   * object, and a missing key reads as "" and matches only an empty query. A non-object element
   * throws inside the loop, and the catch turns the whole result into null rather than partial
   * matches.
   */
  public static JSONArray searchArray(JSONArray jsonArray, String key, String query) {
    JSONArray matches = new JSONArray();
    try {
      for (int i = 0; i < jsonArray.length(); i++) {
        if (jsonArray.optJSONObject(i).optString(key).toLowerCase().contains(query.toLowerCase())) {
          matches.put(jsonArray.optJSONObject(i));
        }
      }
      return matches;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Converts each trip_date from dd-MM-yyyy to ISO form so Joda can parse it, keeps the earliest
   * and latest, and prints both as "MMM dd, yyyy". Trips on a single day give one date; trips
   * across days give "first - last". An empty array leaves both strings empty, which are equal, so
   * "" is returned.
   */
  public static String formatTripDateRange(JSONArray trips) {
    DateTime minTime = null, maxTime = null;
    String minDate = "", maxDate = "";
    for (int i = 0; i < trips.length(); i++) {
      JSONObject trip = trips.optJSONObject(i);
      DateTime dateTime = new DateTime(reformatDateStr(trip.optString("trip_date"), "dd-MM-yyyy", "yyyy-MM-dd"));
      if (minTime == null)
        minTime = dateTime;
      if (maxTime == null)
        maxTime = dateTime;

      if (dateTime.isBefore(minTime))
        minTime = dateTime;
      if (dateTime.isAfter(maxTime))
        maxTime = dateTime;
    }
    if (minTime != null) {
      minDate = reformatDateStr(minTime.toLocalDate().toString(), "yyyy-MM-dd", "MMM dd, yyyy");
      maxDate = reformatDateStr(maxTime.toLocalDate().toString(), "yyyy-MM-dd", "MMM dd, yyyy");
    }
    if (minDate != null && minDate.equals(maxDate))
      return minDate;
    else
      return minDate + " - " + maxDate;
  }

  /**
   * Dispatches on the incoming object's "status": "new" appends, "updated" replaces by _id, and
   * any other value, including a missing status, removes by _id. Each branch returns a new array.
   */
  public static JSONArray updateArrayItem(JSONArray jsonArray, JSONObject jsonObject) {
    String action = jsonObject.optString("status");
    switch (action) {
      case "new":
        return appendToArray(jsonArray, jsonObject);
      case "updated":
        return replaceById(jsonArray, jsonObject);
      default:
        return removeById(jsonArray, jsonObject);
    }
  }

  /**
   * Keeps elements whose _id differs, so every element sharing the incoming _id is dropped. An
   * incoming object without _id compares as "" and removes the elements that also lack one.
   */
  public static JSONArray removeById(JSONArray jsonArray, JSONObject jsonObject) {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject current = getJsonObject(jsonArray, i);
      if (!jsonObject.optString("_id").equals(current.optString("_id"))) {
        list.add(current);
      }
    }
    return new JSONArray(list);
  }

  /**
   * Puts the incoming object at each position whose _id matches. When nothing matches, the result
   * holds the same elements and the object is not added.
   */
  public static JSONArray replaceById(JSONArray jsonArray, JSONObject jsonObject) {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject current = getJsonObject(jsonArray, i);
      if (jsonObject.optString("_id").equals(current.optString("_id"))) {
        list.add(jsonObject);
      } else {
        list.add(current);
      }
    }
    return new JSONArray(list);
  }

  /**
   * Converts with the display density and truncates toward zero: 16dp at density 2.625 gives 42.0,
   * so 42.
   */
  public static int dpToPx(int dp, Context context) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * Lengths must match, then each value of fieldName in array1 must appear somewhere in array2.
   * Counts are not compared, so [a, a, b] and [a, b, b] pass. Values compare with equals, so an
   * Integer 1 and a String "1" differ.
   */
  public static boolean sameFieldValues(JSONArray array1, JSONArray array2, String fieldName) {
    if (array1.length() != array2.length())
      return false;
    ArrayList<Object> list1 = extractField(array1, fieldName);
    ArrayList<Object> list2 = extractField(array2, fieldName);
    for (Object obj : list1) {
      if (!list2.contains(obj))
        return false;
    }
    return true;
  }

  /**
   * Keeps nulls for missing fields so positions line up with the array; a non-object element
   * throws NullPointerException.
   */
  private static ArrayList<Object> extractField(JSONArray jsonArray, String fieldName) {
    int len = jsonArray.length();
    ArrayList<Object> list = new ArrayList<Object>(len);
    for (int i = 0; i < len; i++) {
      list.add(jsonArray.optJSONObject(i).opt(fieldName));
    }
    return list;
  }

  /**
   * Missing fields become "" rather than null.
   */
  public static ArrayList<String> extractStringField(JSONArray jsonArray, String fieldName) {
    int len = jsonArray.length();
    ArrayList<String> list = new ArrayList<String>(len);
    for (int i = 0; i < len; i++) {
      list.add(jsonArray.optJSONObject(i).optString(fieldName));
    }
    return list;
  }

  /**
   * A null array gives an empty list; non-object entries become null.
   */
  public static List<JSONObject> toList(JSONArray jsonArray) {
    List<JSONObject> list = new ArrayList<JSONObject>();
    if (jsonArray == null)
      return list;
    int len = jsonArray.length();
    for (int i = 0; i < len; i++) {
      list.add(jsonArray.optJSONObject(i));
    }
    return list;
  }

  /**
   * optString turns entries into text, so numbers and booleans come back as strings; a null array
   * gives an empty list.
   */
  public static List<String> toStringList(JSONArray jsonArray) {
    List<String> list = new ArrayList<String>();
    if (jsonArray == null)
      return list;
    int len = jsonArray.length();
    for (int i = 0; i < len; i++) {
      list.add(jsonArray.optString(i));
    }
    return list;
  }

  /**
   * With no indices, the input array itself is returned, not a copy, so later changes to the
   * result also change the caller's array. Otherwise a new array holds the elements whose
   * positions are not listed; listed positions outside the array are ignored.
   */
  public static JSONArray excludeIndices(List<Integer> indices, JSONArray jsonArray) {
    if (indices == null || indices.size() == 0)
      return jsonArray;
    List<JSONObject> list = new ArrayList<JSONObject>();
    int len = jsonArray.length();
    for (int i = 0; i < len; i++) {
      if (!indices.contains(i))
        list.add(jsonArray.optJSONObject(i));
    }
    return new JSONArray(list);
  }

  /**
   * Sorts the caller's index list in place and empties it while removing, so the list is consumed.
   * Removal runs from the highest index down, so earlier removals do not shift positions still to
   * be removed: indices [3, 1] on five elements remove position 3 and then 1. The (int) cast
   * selects List.remove(int) rather than remove(Object). A duplicate index removes two different
   * elements, because the second call hits the element that moved into that slot.
   */
  public static void removeIndices(List<Integer> indices, List<JSONObject> list) {
    if (indices == null || indices.size() == 0)
      return;
    Collections.sort(indices);
    while (indices != null && !indices.isEmpty()) {
      list.remove((int) indices.remove(indices.size() - 1));
    }
  }

  /**
   * Reads from the first row with every column as a string. A SQL NULL column gives a null value,
   * and org.json put treats null as removing the key, so that column is absent from the row
   * object. The cursor is left at its end and not closed; the caller owns it.
   */
  public static JSONArray cursorToJsonArray(Cursor cursor) {
    JSONArray rows = new JSONArray();
    int columnCount = cursor.getColumnCount();
    if (cursor.moveToFirst()) {
      do {
        JSONObject row = new JSONObject();
        for (int i = 0; i < columnCount; i++) {
          putSafe(row, cursor.getColumnName(i), cursor.getString(i));
        }
        rows.put(row);
      } while (cursor.moveToNext());
    }
    return rows;
  }

  /**
   * Joins lines with no separator, so line breaks are lost; that is harmless for JSON but not for
   * text where they matter. Uses the platform default charset, returns whatever was read before an
   * IOException, and leaves the stream open.
   */
  public static String readStream(InputStream inputStream) {
    StringBuilder builder = new StringBuilder();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return builder.toString();
  }

  /**
   * Returns an empty object for unreadable or non-JSON content, through parseJson.
   */
  public static JSONObject parseStreamJson(InputStream inputStream) {
    String jsonText = readStream(inputStream);
    return parseJson(jsonText);
  }

  /**
   * A null or malformed string yields a new empty JSONObject, not null. Callers can chain opt
   * calls safely but cannot tell bad input from an empty reply.
   */
  public static JSONObject parseJson(String strJSON) {
    JSONObject newJSON;

    try {
      if (strJSON == null) {
        Log.d("calrono", "strJSON is null!");
      }
      newJSON = new JSONObject(strJSON);
    } catch (Exception e) {
      e.printStackTrace();
      newJSON = new JSONObject();
    }

    return newJSON;
  }

  /**
   * Unlike parseJson, a failure yields null.
   */
  public static JSONArray parseJsonArray(String jsonText) {
    JSONArray newJSONArray;
    try {
      newJSONArray = new JSONArray(jsonText);
    } catch (Exception e) {
      e.printStackTrace();
      newJSONArray = null;
    }
    return newJSONArray;
  }

  /**
   * Looks up the cached "nodes_<accountId>" object through the application context. Returns the
   * entry for the field's _id as a string, "" when that id has no entry, or null when no nodes are
   * cached.
   */
  public static Object getNodeValue(JSONObject field, String accountId) {
    JSONObject nodes = CacheStore.getJsonObject(CalronoApplication.getInstance().getApplicationContext(), "nodes_" + accountId);
    if (nodes != null) {
      String _id = field.optString("_id");
      return nodes.optString(_id);
    }
    return null;
  }

  /**
   * Reads from the private "store" preferences file (mode 0 is MODE_PRIVATE); null when the key is
   * absent.
   */
  public static Object getStoreString(Context context, String key) {
    return context.getSharedPreferences("store", 0).getString(key, null);
  }

  /**
   * commit writes synchronously, blocking the calling thread, and returns whether the write
   * succeeded.
   */
  public static boolean removeStoreKey(Context context, String key) {
    return context.getSharedPreferences("store", 0).edit().remove(key).commit();
  }


  /**
   * A NullPointerException, such as from a null context, is caught and reported as false.
   */
  public static boolean saveStoreString(Context context, String key, String text) {
    try {
      return context.getSharedPreferences("store", 0).edit().putString(key, text).commit();
    }catch (NullPointerException e){
      e.printStackTrace();
    }
    return false;
  }

  /**
   * One preferences file per account; clearPrefs wipes it at logout through collectPrefNames.
   */
  public static SharedPreferences getEirisPrefs(Context context, String accountId) {
    return context.getSharedPreferences("eirisPref_" + accountId, 0);
  }


  /**
   * Null for an out-of-range index or a non-object element.
   */
  public static JSONObject getJsonObject(JSONArray arr, int index) {
    JSONObject obj;

    try {
      obj = arr.getJSONObject(index);
    } catch (Exception e) {
      e.printStackTrace();
      obj = null;
    }
    return obj;
  }

  /**
   * org.json's getString turns numbers and booleans into text; a missing key gives null.
   */
  public static String getStringOrNull(JSONObject jsonObject, String key) {
    String str;
    try {
      str = jsonObject.getString(key);
    } catch (Exception e) {
      e.printStackTrace();
      str = null;
    }
    return str;
  }

  /**
   * Reads tracking.enabled from the first cached workday profile. False when no profiles are
   * cached or the profile has no "tracking" entry. The profiles array must hold at least one
   * object.
   */
  public static boolean isTrackingEnabled(String accountId, Context context) {
    JSONArray workdayProfiles = CacheStore.getJsonArray(context, "workdayProfiles_" + accountId);
    if (workdayProfiles != null) {
      JSONObject workdayProfile = workdayProfiles.optJSONObject(0);
      if (workdayProfile.has("tracking")) {
        JSONObject tracking = workdayProfile.optJSONObject("tracking");
        return tracking.optBoolean("enabled");
      }
    }
    return false;
  }

  /**
   * Trip tracking needs tracking.enabled, plus "track" true (a missing "track" counts as true),
   * plus a stored "trip_meter" record for the account.
   */
  public static boolean isTripTrackingEnabled(String accountId, Context context) {
    JSONArray workdayProfiles = CacheStore.getJsonArray(context, "workdayProfiles_" + accountId);
    boolean tripEnabled = false;
    if (workdayProfiles != null) {
      JSONObject workdayProfile = workdayProfiles.optJSONObject(0);
      if (workdayProfile.has("tracking")) {
        JSONObject tracking = workdayProfile.optJSONObject("tracking");
        if (tracking != null && tracking.optBoolean("enabled") && tracking.optBoolean("track", true))
          tripEnabled = true;
      }
    }
    if (tripEnabled && AppUtils.hasStoredRecord(accountId, context, "trip_meter")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Needs tracking.enabled, "track" false and a stored "trip_meter" record. optBoolean("track")
   * defaults to false here, so a profile with no "track" key passes both this check and
   * isTripTrackingEnabled.
   */
  public static boolean hasTripMeterEnabled(String accountId, Context context) {
    JSONArray workdayProfiles = CacheStore.getJsonArray(context, "workdayProfiles_" + accountId);
    boolean tripEnabled = false;
    if (workdayProfiles != null) {
      JSONObject workdayProfile = workdayProfiles.optJSONObject(0);
      if (workdayProfile.has("tracking")) {
        JSONObject tracking = workdayProfile.optJSONObject("tracking");
        if (tracking != null && tracking.optBoolean("enabled") && !tracking.optBoolean("track"))
          tripEnabled = true;
      }
    }
    if (tripEnabled && AppUtils.hasStoredRecord(accountId, context, "trip_meter")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reverse-geocodes to the first match and flattens it into JSON. "street" joins thoroughfare and
   * sub-locality as "T, S", or uses whichever one exists. "premises" and "house_no" get the same
   * value: "N, T" from sub-thoroughfare and thoroughfare when the Address has no premises but has
   * a sub-thoroughfare, otherwise just the thoroughfare. Null parts leave their keys out through
   * putSafe, and address lines are joined with ", ". An empty result list (get(0) throws) or a
   * geocoder I/O error returns null.
   */
  public static JSONObject getAddress(Geocoder geocoder, double latitude, double longitude) {
    try {
      List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
      JSONObject addressJson = new JSONObject();
      Address address = addresses.get(0);
      String street = address.getThoroughfare() != null ? address.getThoroughfare() + ", " : "";
      putSafe(addressJson, "street", address.getSubLocality() != null ? street + address.getSubLocality() : street);
      putSafe(addressJson, "city", address.getLocality());
      putSafe(addressJson, "country", address.getCountryName());
      putSafe(addressJson, "postal_code", address.getPostalCode());
      putSafe(addressJson, "state", address.getAdminArea());
      String subThoroughfare = address.getPremises() == null ? address.getSubThoroughfare() : null;
      String premises = subThoroughfare == null ? address.getThoroughfare() : subThoroughfare + ", " + address.getThoroughfare();
      if (premises != null) {
        putSafe(addressJson, "premises", premises);
        putSafe(addressJson, "house_no", premises);
      }
      putSafe(addressJson, "lat", latitude);
      putSafe(addressJson, "lon", longitude);
      String fullAddress = "";
      for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
        fullAddress = fullAddress + address.getAddressLine(i);
        if (i != address.getMaxAddressLineIndex()) {
          fullAddress = fullAddress + ", ";
        }
      }
      putSafe(addressJson, "address", fullAddress);
      return addressJson;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Lists each date from start to end inclusive, stepping one day with Calendar and formatting
   * with the given pattern, so a three-day span yields three strings. If start is after end, the
   * loop is skipped and just the end date comes back. A parse failure stops the work and returns
   * what was collected so far, possibly nothing.
   */
  public static ArrayList<String> getDatesBetween(String startDate, String endDate, String format) {
    ArrayList<String> dates = new ArrayList<>();
    try {
      Calendar calendar = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
      calendar.setTime(sdf.parse(startDate));
      // The comparison is strict, so the end date itself is added after the loop rather than
      // inside it.
      while (calendar.getTime().before(sdf.parse(endDate))) {
        dates.add(sdf.format(calendar.getTime()));
        calendar.add(Calendar.DATE, 1);
      }
      calendar.setTime(sdf.parse(endDate));
      dates.add(sdf.format(calendar.getTime()));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return dates;
  }

  /**
   * Distance is in metres. Zero uses its own string. Above 1000 it shows kilometres rounded to two
   * decimals, then passed through Float so trailing zeros drop: 1500 gives "1.50", then 1.5.
   * Exactly 1000 and below stay in metres. The bold span ends a fixed count of characters before
   * the end, two for the km suffix and one for the m suffix, so it covers the number only while
   * those resource strings keep those lengths.
   */
  public static SpannableStringBuilder formatDistance(long distance) {
    SpannableStringBuilder builder = null;

    if (distance == 0) {
      builder = new SpannableStringBuilder(CalronoApplication.getInstance().getString(R.string.distance_0m));
    } else if (distance > 1000) {
      float kms = Float.parseFloat(String.format(Locale.US, "%.2f", (float) (distance / 1000.0)));
      builder = new SpannableStringBuilder(kms + CalronoApplication.getInstance().getString(R.string.distance_km));
      builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    } else {
      builder = new SpannableStringBuilder(distance + CalronoApplication.getInstance().getString(R.string.distance_m));
      builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    return builder;
  }

  /**
   * Duration is in seconds. Above 3600 it shows whole hours plus leftover whole minutes and drops
   * seconds: 3725 gives 1 hour with 125 s left, so 2 minutes. Exactly 3600 falls to the minute
   * branch as 60 minutes, and exactly 60 to the seconds branch. The bold ranges come from the
   * digit count and fixed suffix lengths. Changing TIME_HR, TIME_MIN or TIME_SEC shifts them and
   * can push an end before its start, which setSpan rejects.
   */
  public static SpannableStringBuilder formatDuration(long duration) {
    SpannableStringBuilder builder = null;

    if (duration == 0) {
      builder = new SpannableStringBuilder("0");
    } else if (duration > 3600) {
      long hours = (duration / 3600);
      long rem = (duration % 3600);
      long mins = 0;
      if (rem >= 60) {
        mins = rem / 60;
      }
      builder = new SpannableStringBuilder("" + hours + CalronoApplication.getInstance().getString(R.string.TIME_HR) + " " + (mins > 0 ? mins + CalronoApplication.getInstance().getString(R.string.TIME_MIN) : ""));
      builder.setSpan(new StyleSpan(Typeface.BOLD), 0, ("" + hours).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (mins > 0)
        builder.setSpan(new StyleSpan(Typeface.BOLD), ("" + hours).length() + 2, builder.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    } else if (duration > 60) {
      builder = new SpannableStringBuilder((duration / 60) + CalronoApplication.getInstance().getString(R.string.TIME_MIN));
      builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    } else {
      builder = new SpannableStringBuilder(duration + CalronoApplication.getInstance().getString(R.string.TIME_SEC));
      builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return builder;
  }

  /** Returns the formatted duration followed by the formatted distance (trips only). */
  public static ArrayList<SpannableStringBuilder> formatDurationAndDistance(JSONObject entry) {
    // Only entries of type "trip" contribute a distance; other entries format zero, which shows
    // the dedicated zero-distance text.
    long duration = entry.optLong("duration", 0L);
    SpannableStringBuilder distanceText = formatDistance(entry.optString("type").equals("trip") ? entry.optLong("total_distance", 0L) : 0L);
    SpannableStringBuilder durationText = formatDuration(duration);
    ArrayList<SpannableStringBuilder> list = new ArrayList<>();
    list.add(durationText);
    list.add(distanceText);
    return list;
  }

  /**
   * Appends string and bolds only the appended part; the builder is changed in place and returned
   * for chaining.
   */
  public static SpannableStringBuilder appendBold(SpannableStringBuilder builder, String string) {
    int start = builder.length();
    builder.append(string);
    builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return builder;
  }

  /**
   * Stored in device-local time with the pattern dd-MM-yyyy HH:mm:ss, the pattern the class uses
   * for its other stored timestamps.
   */
  public static void saveLastSyncTime(Context context, String accountId) {
    String format = "dd-MM-yyyy HH:mm:ss";
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
    String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
    CacheStore.put(context, "lastSyncTime_" + accountId, currentDateandTime);
  }

  public static String getLastSyncTime(Context context, String accountId) {
    return CacheStore.getString(context, "lastSyncTime_" + accountId);
  }

  /**
   * userId comes from getUserId; when that is null, putSafe leaves the key out, so the object may
   * hold only accountId.
   */
  public static JSONObject buildAccountJson(Context context, String accountId) {
    JSONObject json = new JSONObject();
    putSafe(json, "accountId", accountId);
    putSafe(json, "userId", CalronoHelper.getUserId(context, accountId));
    return json;
  }

  public static JSONObject buildAccountUserJson(String accountId, String userId) {
    JSONObject json = new JSONObject();
    CalronoHelper.putSafe(json, "accountId", accountId);
    CalronoHelper.putSafe(json, "userId", userId);
    return json;
  }

  /**
   * Matches by fully qualified class name among the running services the system reports; on recent
   * Android versions that list is limited to the caller's own services.
   */
  public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The type sits on the token's nested "field" object. True when that type is date, dateTime or
   * time and the value is null or blank; any other type, or no nested field, gives false.
   */
  private static boolean isEmptyDateField(JSONObject field, Object value) {
    boolean isEmpty = false;
    JSONObject refField = field.optJSONObject("field");
    if (refField != null) {
      String type = field.optJSONObject("field").optString("type");
      if (("date".equals(type) || "dateTime".equals(type) || "time".equals(type))
        && (value == null || value.toString().trim().equals(""))) {
        isEmpty = true;
      }
    }
    return isEmpty;
  }

  /**
   * Sets a flag in the "version" preferences file with a synchronous commit and returns whether it
   * was written.
   */
  public static boolean markPlayStoreUpdate(Context context) {
    return context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putBoolean("playStoreVersionUpdate", true).commit();
  }

  /**
   * Returns the stored version string, or null.
   */
  public static Object getVersionPref(Context context) {
    return context.getSharedPreferences("version", Context.MODE_PRIVATE).getString("version", null);
  }

  /**
   * Opens the user profile screen for the field's _id, passing a filter with the account id and
   * its user id; nothing is written here.
   */
  public static void saveRecord(Activity context, JSONObject field, String accountId) {
    saveRecord((Context) context, field, accountId);
  }

  private static void saveRecord(Context context, JSONObject field, String accountId) {
    JSONObject filter = CalronoHelper.buildAccountJson(context, accountId);
    ActivityLauncher.openUserProfileFromContext(context, field.optString("_id"), filter);
  }

  /**
   * Reads the current account id through the application context and delegates.
   */
  public static void saveRecordCurrent(Context context, JSONObject field) {
    String accountId = CacheStore.getString(context.getApplicationContext(), "currentAccountId");
    saveRecord(context, field, accountId);
  }
  /**
   * True when the object holds a non-empty "user_authenticated_mail_ids" array; null input gives
   * false.
   */
  public static boolean hasAuthenticatedMailIds(JSONObject jsonObject){
          JSONArray userAuthenticated=null;
          if (jsonObject!=null){
                  userAuthenticated = jsonObject.optJSONArray("user_authenticated_mail_ids");
          }
    return (userAuthenticated != null && userAuthenticated.length()>0);
  }
  /**
   * Returns the "email_integrations" array from cached user details, or null when either is
   * missing.
   */
  public static JSONArray getEmailIntegrations(Context context, String accountId){
    JSONObject base = CacheStore.getJsonObject(context, "userDetails_" + accountId);
    JSONArray array=null;
    if (base!=null){
      array = base.optJSONArray("email_integrations");
    }
    return array;
  }
  public static JSONArray getMailIds(JSONObject jsonObject){
    JSONArray array=null;
    if (jsonObject!=null){
       array = jsonObject.optJSONArray("user_authenticated_mail_ids");
    }
    return array;
  }
  /**
   * Walks the integrations in order and, within each, its authenticated ids, returning the first
   * id that also appears in mailIds. Null when nothing matches or either list is empty.
   */
  public static String findMatchingMailId(Context context,String accountId,List<String> mailIds){
    JSONArray emailIntegrations = getEmailIntegrations(context, accountId);
    if (mailIds!=null &&mailIds.size()>0  && emailIntegrations!=null && emailIntegrations.length()>0){
      for (int position =0;position<emailIntegrations.length();position++) {
        JSONObject emailIntegrationObject =emailIntegrations.optJSONObject(position);
        if (emailIntegrationObject!=null && emailIntegrationObject.has("user_authenticated_mail_ids")){
           JSONArray mailIdJsonArray = emailIntegrationObject.optJSONArray("user_authenticated_mail_ids");
          if (mailIdJsonArray!=null && mailIdJsonArray.length()>0){
            for (int counter=0;counter<mailIdJsonArray.length();counter++){
              if (mailIds.contains(mailIdJsonArray.optString(counter))){
                return mailIdJsonArray.optString(counter);
              }
            }
          }
        }
      }
    }
    return null;
  }

  /** Adds the mail id to the matching provider's integration and returns that integration. */
  public static JSONObject addAuthenticatedMailId(Context context, String accountId, String mailId, String provider) {
    // The cached userDetails object is edited in place and written back to CacheStore only when a
    // new id is added. The matching integration is returned whether or not the id was already
    // there; null when no integration has the given provider.
    JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + accountId);
    if (userDetails != null) {
      JSONArray integrations = userDetails.optJSONArray("email_integrations");
      if (integrations != null && integrations.length() > 0) {
        for (int i = 0; i < integrations.length(); i++) {
          if (provider != null && provider.equals(integrations.optJSONObject(i).optString("provider"))) {
            JSONArray mailIds = integrations.optJSONObject(i).optJSONArray("user_authenticated_mail_ids");
            if (mailIds == null) {
              mailIds = new JSONArray();
              putSafe(integrations.optJSONObject(i), "user_authenticated_mail_ids", mailIds);
            }
            if (!toStringList(mailIds).contains(mailId)) {
              mailIds.put(mailId);
              CacheStore.put(context, "userDetails_" + accountId, userDetails);
            }
            return integrations.optJSONObject(i);
          }
        }
      }
    }
    return null;
  }

  /**
   * Sets repeatingFieldId on each monitor whose pageId equals a repeating field's linked_page.
   * When several repeating fields link to one page, the last one in the list wins.
   */
  private static void linkRepeatingFields(ArrayList<JSONObject> monitors, ArrayList<JSONObject> repeatingFields) {
    for (JSONObject repeatingField : repeatingFields) {
      for (JSONObject monitor : monitors) {
        if (monitor.optString("pageId").equals(repeatingField.optString("linked_page"))) {
          CalronoHelper.putSafe(monitor, "repeatingFieldId", repeatingField.optString("_id"));
        }
      }
    }
  }

  /**
   * Indexes form fields by _id across pages into one JSONObject whose values are the form's own
   * field objects, so edits through the map show in the form. Monitors of repeatingFieldSource
   * pages are added too, tagged type "monitor" and given their pageId, and are linked to repeating
   * fields after the page loop ends. A later entry with the same _id replaces an earlier one. The
   * form must have a "pages" array and each page a "fields" array.
   */
  public static JSONObject buildPageFieldMap(JSONObject form, Context context) {
    JSONObject map = new JSONObject();

    ArrayList<JSONObject> monitors = new ArrayList<>();
    ArrayList<JSONObject> repeatingFields = new ArrayList<>();

    JSONArray pages = form.optJSONArray("pages");
    int len = pages.length();
    for (int i = 0; i < len; i++) {
      JSONObject page = pages.optJSONObject(i);

      if ("repeatingFieldSource".equals(page.optString("type"))) {
        JSONObject pageMonitors = page.optJSONObject("monitors");
        if (pageMonitors != null) {
          JSONObject leftMonitor = pageMonitors.optJSONObject("left");
          if (leftMonitor != null) {
            CalronoHelper.putSafe(leftMonitor, "type", "monitor");
            // The map holds the same object, so the pageId written just after still shows through
            // it.
            CalronoHelper.putSafe(map, leftMonitor.optString("_id"), leftMonitor);
            CalronoHelper.putSafe(leftMonitor, "pageId", page.optString("_id"));
            monitors.add(leftMonitor);
          }
          JSONObject rightMonitor = pageMonitors.optJSONObject("right");
          if (rightMonitor != null) {
            CalronoHelper.putSafe(rightMonitor, "type", "monitor");
            CalronoHelper.putSafe(map, rightMonitor.optString("_id"), rightMonitor);
            CalronoHelper.putSafe(rightMonitor, "pageId", page.optString("_id"));
            monitors.add(rightMonitor);
          }
        }
      }

      JSONArray fields = page.optJSONArray("fields");
      int fieldLen = fields.length();
      for (int j = 0; j < fieldLen; j++) {
        JSONObject field = fields.optJSONObject(j);
        CalronoHelper.putSafe(map, field.optString("_id"), field);

        if (field.optString("type").equals("repeating")) {
          repeatingFields.add(field);
        }
      }

    }

    linkRepeatingFields(monitors, repeatingFields);
    return map;
  }

  /**
   * Reconciles automatic trip reports with server card errors. Reports stored under the
   * travelReimbursement page's _id are scanned. For automatic "trip" reports with errors under
   * their temp_id, each trip listed in invalid_trips is flagged isInvalid with its errorMessage.
   * Without sync, the flagged trips are returned under "trips". With sync, invalid trips are
   * dropped, and distance, name, count and amount are recomputed. Reports left with no trips are
   * removed, card_errors is deleted, and the edited reports object goes under "trips". Objects
   * change in place in both modes, and card_errors must exist when an automatic trip report is
   * present.
   */
  public static JSONObject buildTravelPayload(JSONObject form, JSONObject reports, ArrayList<JSONObject> pages, boolean sync) {
    List<Integer> reportsToRemove = new ArrayList<>();
    JSONObject travelReimbursement = findTravelReimbursement(pages);
    JSONObject cardErrors = reports.optJSONObject("card_errors");
    JSONArray travelTypeReports = null;

    if (travelReimbursement != null) {
      travelTypeReports = reports.optJSONArray(travelReimbursement.optString("_id"));
    }
    JSONArray invalidtripDates = new JSONArray();
    if (travelTypeReports != null && travelTypeReports.length() > 0) {
      for (int i = 0; i < travelTypeReports.length(); i++) {
        List<Integer> invalidTrips = new ArrayList<>();
        JSONObject travelTypeReport = travelTypeReports.optJSONObject(i);
        if (travelTypeReport.optString("travel_type").equals("trip")
          && travelTypeReport.optString("sub_type").equals("automatic") && cardErrors.optJSONObject(travelTypeReport.optString("temp_id")) != null) {
          JSONArray trips = travelTypeReport.optJSONArray("trips");
          JSONArray invalid_trips = cardErrors.optJSONObject(travelTypeReport.optString("temp_id")).optJSONArray("invalid_trips");

          if (trips != null && invalid_trips != null) {
            for (int j = 0; j < trips.length(); j++) {
              for (int k = 0; k < invalid_trips.length(); k++) {
                if (trips.optJSONObject(j).optString("_id").equals(invalid_trips.optJSONObject(k).optString("_id"))) {
                  JSONObject invalidTrip = trips.optJSONObject(j);
                  CalronoHelper.putSafe(invalidTrip, "isInvalid", true);
                  CalronoHelper.putSafe(invalidTrip, "errorMessage", invalid_trips.optJSONObject(k).optString("error"));
                  invalidtripDates.put(invalidTrip);

                  if (sync) {
                    invalidTrips.add(j);
                    // The invalid trip's distance comes off the report total before the amount is
                    // recomputed below.
                    CalronoHelper.putSafe(travelTypeReport, "total_distance", travelTypeReport.optDouble("total_distance") - invalidTrip.optDouble("distance"));
                  }
                  // A trip is matched against the first invalid entry with its _id; later entries
                  // with that id are not checked.
                  break;
                }
              }
            }
            if (sync) {
              JSONArray validTrips = excludeIndices(invalidTrips, trips);
              if (validTrips.length() > 0) {
                JSONObject page = TravelHelper.findPage(form, travelTypeReport.optString("page_id"), "trip");
                // Amount is metres / 1000 * per_km from the trip page: 12000 m less a 2000 m
                // invalid trip leaves 10000, and at per_km 5 that gives 50.
                float amount = (float) (travelTypeReport.optDouble("total_distance") / 1000 * page.optDouble("per_km"));
                CalronoHelper.putSafe(travelTypeReport, "name", formatTripDateRange(validTrips));
                CalronoHelper.putSafe(travelTypeReport, "trip_count", validTrips.length());
                CalronoHelper.putSafe(travelTypeReport, "total_amount", amount);
                CalronoHelper.putSafe(travelTypeReport, "trips", validTrips);
              } else
                reportsToRemove.add(i);
            }
          }
        }
      }
      if (sync) {
        // Drops whole reports whose trips were all invalid; if none remain, the key is deleted
        // from reports.
        JSONArray newTrips = excludeIndices(reportsToRemove, travelTypeReports);
        if (newTrips.length() > 0)
          CalronoHelper.putSafe(reports, travelReimbursement.optString("_id"), newTrips);
        else
          reports.remove(travelReimbursement.optString("_id"));

        reports.remove("card_errors");
      }

    }

    JSONObject obj = new JSONObject();
    if (sync)
      CalronoHelper.putSafe(obj, "trips", reports);
    else
      CalronoHelper.putSafe(obj, "trips", invalidtripDates);

    CalronoHelper.putSafe(obj, "travelReimbursement", travelReimbursement);
    return obj;
  }

  /**
   * Returns the first page of type travelReimbursement, or null.
   */
  public static JSONObject findTravelReimbursement(ArrayList<JSONObject> pages) {
    if (pages != null && pages.size() > 0) {
      for (int i = 0; i < pages.size(); i++) {
        if (pages.get(i).optString("type").equals("travelReimbursement"))
          return pages.get(i);
      }
    }
    return null;
  }

  /**
   * Turns stored contact upserts into bulk-request entries. Each stored report has its contacts
   * flattened to ids, is copied by reparsing, and passes through FormPartsWriter and
   * ResolvedFieldMerger with the app's field map before being wrapped as appRecord. A report that
   * already has _id is sent as UPDATE with that id as __sno; otherwise it is an INSERT keyed by
   * its temporary_report_id. The app definition must be stored offline for each appId.
   */
  private static void appendOfflineReports(Context context, JSONArray contacts, JSONArray reports, String userId, String accountId) {
    for (int i = 0; i < reports.length(); i++) {
      JSONObject payLoad = reports.optJSONObject(i).optJSONObject("report");
      // flattenContactIds edits the stored object itself, before the copy is made.
      flattenContactIds(payLoad);
      StageRecord stageRecord = new OfflineSyncManager(context).findApp(reports.optJSONObject(i).optString("appId"), accountId);
      MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
      JSONObject report = parseJson(payLoad.toString());
      FormPartsWriter.addFormParts(report, buildPageFieldMap(stageRecord.getData(), context), entityBuilder, context);
      ResolvedFieldMerger.applyResolvers(report, buildPageFieldMap(stageRecord.getData(), context));
      JSONObject data = new JSONObject();
      putSafe(data, "payLoad", report);
      putSafe(data, "appId", reports.optJSONObject(i).optString("appId"));
      putSafe(data, "accountId", accountId);
      putSafe(data, "userId", userId);
      putSafe(data, "type", AppConstants.platformName);
      putSafe(data, "appId", reports.optJSONObject(i).optString("appId"));
      String recordVersion = reports.optJSONObject(i).optString("record_version");
      putSafe(data, "record_version", recordVersion);
      // A record that was never synced has an empty _id, so its temporary_report_id is sent as the
      // record id.
      String id = reports.optJSONObject(i).optString("_id").equals("") ? reports.optJSONObject(i).optString("temporary_report_id") : reports.optJSONObject(i).optString("_id");
      putSafe(data, "_id", id);

      JSONObject dataToSend = new JSONObject();
      putSafe(dataToSend, "appRecord", data);
      if (report.has("_id")) {
        putSafe(dataToSend, "__sno", report.optString("_id"));
        putSafe(dataToSend, "action", "UPDATE");
      } else {
        putSafe(dataToSend, "__sno", report.optString("temporary_report_id"));
        putSafe(dataToSend, "action", "INSERT");
      }
      contacts.put(dataToSend);
    }
  }



  /**
   * Builds delete entries for the bulk request. Each carries the appId, the stored record_version,
   * and the _id or, when there is none, the temporary id. __sno is the report's _id, which is ""
   * for a record that was never synced. The FormPartsWriter and resolver calls run on a reparsed
   * copy, as in appendOfflineReports.
   */
  public static void appendReports(Context context, JSONArray contacts, JSONArray reports, String accountId) {
    for (int i = 0; i < reports.length(); i++) {
      JSONObject payLoad = reports.optJSONObject(i).optJSONObject("report");
      JSONObject data = new JSONObject();
      StageRecord stageRecord = new OfflineSyncManager(context).findApp(reports.optJSONObject(i).optString("appId"), accountId);
      MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
      JSONObject report = parseJson(payLoad.toString());
      FormPartsWriter.addFormParts(report, buildPageFieldMap(stageRecord.getData(), context), entityBuilder, context);
      ResolvedFieldMerger.applyResolvers(report, buildPageFieldMap(stageRecord.getData(), context));
      putSafe(data, "appId", reports.optJSONObject(i).optString("appId"));
      JSONObject storedReport = reports.optJSONObject(i).optJSONObject("report");
      String id = "";
      if (storedReport != null) {
        putSafe(data, "record_version", storedReport.optString("record_version"));
        id = storedReport.optString("_id").equals("") ? storedReport.optString("temporary_report_id") : storedReport.optString("_id");
      }
      putSafe(data, "_id", id);

      JSONObject dataToSend = new JSONObject();
      putSafe(dataToSend, "appRecord", data);
      putSafe(dataToSend, "action",AppConstants.deleteAction);
      putSafe(dataToSend, "__sno", report.optString("_id"));
      contacts.put(dataToSend);
    }
  }

  /**
   * Wraps JSONObject.put and swallows its JSONException, e.g. for a null key or a NaN or infinite
   * double. A null value removes the key under org.json rules, so optional values can be passed
   * straight through.
   */
  public static void putSafe(JSONObject jsonObject, String fieldName, Object value) {
    try {
      jsonObject.put(fieldName, value);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Either flag marks a bad session; both default to false.
   */
  public static boolean isTokenInvalid(JSONObject result) {
    return result.optBoolean("token_invalid") || result.optBoolean("token_expired");
  }

  /**
   * Keeps only _id and version from each entry; a null or empty input is returned as is.
   */
  public static JSONArray buildAppVersionList(JSONArray versions) {
    if (versions == null || versions.length() == 0)
      return versions;
    JSONArray array = new JSONArray();
    int length = versions.length();
    for (int i = 0; i < length; i++) {
      JSONObject obj = new JSONObject();
      JSONObject jsonObject = getJsonObject(versions, i);
      putSafe(obj, "_id", jsonObject.optString("_id"));
      putSafe(obj, "version", jsonObject.optString("version"));
      array.put(obj);
    }
    return array;
  }

  /**
   * The id identifies the notification; posting again with the same id replaces the one shown, and
   * cancelNotification takes the same id.
   */
  public static void showNotification(Context context, String message, int Id, Intent intent){
    NotificationCompat.Builder mBuilder = buildNotification(context, null, message, intent, R.drawable.splash_launcher);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if(null != notificationManager){
      notificationManager.notify(Id, mBuilder.build());
    }
  }

  public static void cancelNotification(Context context, int id){
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager!=null){
      notificationManager.cancel(id);
    }
  }

  /**
   * The title falls back to the capitalized app name. The content intent is wrapped with
   * getBroadcast, so a tap sends a broadcast rather than opening an activity. Request code 0 with
   * FLAG_UPDATE_CURRENT means intents matching by action, data and component share one
   * PendingIntent, whose extras are replaced by the newest. On Android 8 and later, the channel id
   * must name a registered channel or the notification is not shown.
   */
  public static NotificationCompat.Builder buildNotification(Context context, String title, String message, Intent resultIntent, int icon) {
    String alert = title!=null ? title : FeedViewUtils.capitalize(context.getString(R.string.calrono));
    Uri     alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
    bitmap = BitmapUtil.resizeIfLarge(bitmap);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "calrono_notification_channel_id");
    mBuilder.setSmallIcon(R.drawable.logo_small);
    mBuilder.setLargeIcon(bitmap);
    mBuilder.setContentTitle(alert);
    mBuilder.setContentText(message);
    mBuilder.setSound(alarmSound);
    mBuilder.setAutoCancel(true);
    mBuilder.setContentIntent(resultPendingIntent);
    return mBuilder;
  }

  /**
   * In-place Fisher–Yates shuffle; with a uniform Random each ordering is equally likely, and
   * arrays of length 0 or 1 are left as they are.
   */
  public static void shuffle(String[] array) {
    Random rng = new Random();
    // i is the number of items remaining to be shuffled.
    for (int i = array.length; i > 1; i--) {
      // Pick a random element to swap with the i-th element.
      int j = rng.nextInt(i);
      // Simple swap
      String tmp = array[j];
      array[j] = array[i - 1];
      array[i - 1] = tmp;
    }
  }

  /**
   * Handles the extras of a push message. It is synchronized on the class, so two pushes are
   * processed one after the other. Order matters: the version code is cached first because
   * isAppUpdateAvailable reads it. Then a compulsory update opens the update screen over a cleared
   * task, or an optional one shows the throttled screen. Finally an app sync and a token
   * re-registration may follow.
   */
  public static synchronized void handleSyncPush(Context context, JSONObject message){
    if (message!=null && message.optJSONObject("extras")!=null){
      JSONObject data = message.optJSONObject("extras");

      if (data.has("android_latest_version_code")){
        CacheStore.put(context, "latestAppVersionCode", data.optInt("android_latest_version_code"));
      }

      if (isAppUpdateAvailable(context)){
        if (data.optBoolean("app_update_compulsory",false)){
          // Skips the launch when the update screen is already the top activity, so repeated
          // pushes do not stack restarts.
          if (!isUpdateActivityOnTop(context)) {
            Intent intent = new Intent(context, CalronoAppUpdateInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("app_update_compulsory", data.optBoolean("app_update_compulsory",false));
            intent.putExtra("app_update_available", data.optBoolean("app_update_available",false));
            context.startActivity(intent);
          }
        }
        else {
          if (data.optBoolean("app_update_available",false)) {
            showAppUpdateDialog(context, data);
          }
        }
      }

      // shouldSyncApp runs before the network check and records the sync time whenever it returns
      // true, so a push that arrives offline still starts the quiet period.
      if (shouldSyncApp(context, data) && NetworkUtils.isOnline(context)){
        // The payload is built in the background, and the SyncRequestTask starts from
        // onPostExecute on the main thread.
        new AsyncTask<JSONObject, Void, JSONObject>() {
          @Override protected JSONObject doInBackground(JSONObject... jsonObjects) {
            return NotificationRouter.TextNotifier.buildSyncPayload(context);
          }

          @Override protected void onPostExecute(JSONObject jsonObject) {
            SyncRequestTask syncRequestTask = new SyncRequestTask(context, 1, jsonObject);
            syncRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
              new String[] { AppConstants.updateCacheUrl, jsonObject.toString() });
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }

      // Throttled by shouldSyncFcmToken; a failure is reported as an anomaly instead of being
      // thrown back to the push handler.
      if (data.optBoolean("register_fcm_token")) {
        try {
          if (shouldSyncFcmToken(context)) {
            registerFcmToken(context);
          }
        } catch (Exception e) {
          AppUtils.reportAnomaly(context, e, CalronoHelper.buildJson("error","FCM TOKEN REGISTRATION FAILED"));
        }
      }
    }
  }


  /**
   * To check If AppUpdateInfo activity is visible on the screen or not.
   * */
  private  static boolean isUpdateActivityOnTop(Context context){

    // Checks up to ten running tasks; on recent Android versions getRunningTasks reports only the
    // caller's own tasks. Any exception, such as a task with no top activity, leads to false.
    try {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (am != null) {
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
        for (int index = 0; index < taskInfo.size(); index++) {
          if (taskInfo.get(index) != null)
            if (taskInfo.get(index).topActivity.getClassName().equals(CalronoAppUpdateInfoActivity.class.getName())) {
              return true;
            }
        }
      }
    }
    catch (Exception e){
      e.printStackTrace();
    }
    return false;
  }

  /**
   * True when the cached latest code is higher than the installed one; a missing key or a value of
   * the wrong type gives false.
   */
  public static boolean isAppUpdateAvailable(Context context) {
    try {
      Object latestVersionCode = CacheStore.get(context, "latestAppVersionCode", CacheType.INTEGER);
      if (latestVersionCode != null && getAppVersionCode(context) < ((Integer) latestVersionCode).intValue()) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Shows the app update screen unless it was already shown within the last 12 hours.
   * */
  public static void showAppUpdateDialog(Context context, JSONObject dataToBundle){

    // Shows the update screen at most once per 12 hours. toHours truncates, so 11 h 59 min counts
    // as 11 and fails "hours > 11", while 12 h passes. The new time is stored before the screen
    // opens, and each of the two push flags is copied onto the intent when true.
    long hours = 0;
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    Object dialogDisplayedTime = CacheStore.get(context, "appUpdateDialogDisplayedTime", CacheType.STRING);

    if (dialogDisplayedTime!=null) {
      try {
        Date start = sdf.parse(dialogDisplayedTime.toString());
        Date end = Calendar.getInstance().getTime();

        long diff = end.getTime() - start.getTime();
        hours = TimeUnit.MILLISECONDS.toHours(diff);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    if (dialogDisplayedTime == null || hours > 11 ) {
      String currentDateTime = sdf.format(Calendar.getInstance().getTime());
      CacheStore.put(context, "appUpdateDialogDisplayedTime", currentDateTime);

      Intent intent = new Intent(context, CalronoAppUpdateInfoActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (dataToBundle.optBoolean("app_update_compulsory", false)) {
        intent.putExtra("app_update_compulsory", true);
      }
      if (dataToBundle.optBoolean("app_update_available", false)) {
        intent.putExtra("app_update_available", true);
      }
      context.startActivity(intent);
    }
  }

  /**
   * Check-and-set throttle: returns true when no time is stored or more than one whole minute has
   * passed, and in that case stores now, so an immediate second call returns false. toMinutes
   * truncates, so 1 min 59 s gives 1 and fails; the gap must reach two whole minutes.
   */
  public static boolean shouldSyncFcmToken(Context context) {
    String format = "dd-MM-yyyy HH:mm:ss";
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
    Object lastSyncTime = CacheStore.get(context, "fcmRegSyncedTime", CacheType.STRING);
    long minutes = 0;
    if (lastSyncTime != null) {
      try {
        Date start = sdf.parse(lastSyncTime.toString());
        Date end = Calendar.getInstance().getTime();

        long diff = end.getTime() - start.getTime();
        minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    if (lastSyncTime == null || minutes > 1) {
      String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
      CacheStore.put(context, "fcmRegSyncedTime", currentDateandTime);
      return true;
    }
    return false;
  }

  /**
   * Records whether the apps were synced on the last reconnect (true) or must be on the next
   * start (false).
   */
  public static void setAppSyncFlag(Context context, boolean synced) {
    CacheStore.put(context, "appSyncFlag", synced);
  }

  /**
   * Requires "sync_data" true in the push, then applies the same two-minute check-and-set throttle
   * as shouldSyncFcmToken under its own key, appSyncedTime.
   */
  public static boolean shouldSyncApp(Context context, JSONObject data) {
    boolean shouldSync = data.optBoolean("sync_data");
    if(!shouldSync) return false;
    String format = "dd-MM-yyyy HH:mm:ss";
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
    Object lastSyncTime = CacheStore.get(context, "appSyncedTime", CacheType.STRING);
    long minutes = 0;
    if (lastSyncTime != null) {
      try {
        Date start = sdf.parse(lastSyncTime.toString());
        Date end = Calendar.getInstance().getTime();

        long diff = end.getTime() - start.getTime();
        minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    if (lastSyncTime == null || minutes > 1) {
      String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
      CacheStore.put(context, "appSyncedTime", currentDateandTime);
      return true;
    }
    return false;
  }

  /**
   * Sends pending travel claims, one request each. Canceled claims go to the user-action URL with
   * status "Canceled". Other claims pass through FormPartsWriter and ResolvedFieldMerger with the
   * reimbursements form and go to the manage-report URL with the app version and profiles, their
   * form parts carried in the multipart builder. Nothing is sent when no "reimbursements" metadata
   * is stored. Replies arrive independently, so claims may finish in any order.
   */
  public static void syncTravelReports(final Context context, final String accountId) {
    final AppDatabase database = AppDatabase.getInstance(context);
    ArrayList<JSONObject> reports = database.getPendingClaims2(accountId);
    if(reports!=null && reports.size()>0){
      JSONObject appMetaData = database.findAppMetaData("reimbursements", context, accountId);
      if (appMetaData == null) return;

      JSONObject payPageFieldMap = CalronoHelper.buildPageFieldMap(appMetaData, context);

      for(int i = 0; i<reports.size(); i++){
        JSONObject payLoad = reports.get(i);
        if(payLoad !=null){
          JSONObject reportData = new JSONObject();
          JSONObject data = new JSONObject();
          MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
  
          if(payLoad.optString("status").equalsIgnoreCase("canceled")){
            putSafe(reportData, "appId", payLoad.optString("appId"));
            putSafe(reportData, "reportId", payLoad.optString("_id"));
            putSafe(reportData, "status", "Canceled");
  
            putSafe(data, "url", TravelHelper.userActionUrl);
            putSafe(data, "data", reportData);
  
          }else{
            FormPartsWriter.addFormParts(payLoad, payPageFieldMap, multipartBuilder, context);
            ResolvedFieldMerger.applyResolvers(payLoad, payPageFieldMap);
            putSafe(reportData, "appId", payLoad.optString("appId"));
            putSafe(reportData, "userId", payLoad.optString("userId"));
            putSafe(reportData, "accountId", accountId);
            putSafe(reportData, "payLoad", payLoad);
            putSafe(reportData, "version", appMetaData.optInt("version"));
            putSafe(reportData, "profiles", appMetaData.optJSONArray("profiles"));
  
            putSafe(data, "url", TravelHelper.manageReportUrl);
            putSafe(data, "data", reportData);
          }
  
          HttpRequestTask task = new HttpRequestTask(context, new PostCallback() {
            @Override
            public void onResult(String result, int statusCode) {
              // A 200 with success saves the returned claim as synced (status 1). A reply with
              // card_errors marks the stored claim Failed with those errors (status 0). In both
              // cases a global broadcast carries the claim JSON.
              if (statusCode == 200) {
                //Success - update report in local db
                JSONObject reportJson = CalronoHelper.parseJson(result);
                if (reportJson.optBoolean("success")) {
                  JSONObject updatedReport = reportJson.optJSONObject("result");
                  // A canceled claim comes back directly under "result"; any other claim is nested
                  // one level deeper under "report".
                  if(updatedReport!=null && !updatedReport.optString("status").equalsIgnoreCase("canceled"))
                    updatedReport = updatedReport.optJSONObject("report");
  
                  database.updateClaimStatus(updatedReport,1);
                  Intent updateIntent = new Intent("broadcast_claims_offline_sync");
                  updateIntent.putExtra("report", updatedReport.toString());
                  updateIntent.setAction("broadcast_claims_offline_sync");
                  context.getApplicationContext().sendBroadcast(updateIntent);
  
                } else if (reportJson.has("card_errors")) {
                  // Mark the stored claim as failed with the returned card errors
                  String id = reportJson.optString("temp_id");
                  // The stored claim is found by the temp_id the server echoes back.
                  JSONObject temMainRptData = database.getClaim(accountId, id);
                  CalronoHelper.putSafe(temMainRptData, "status", "Failed");
                  CalronoHelper.putSafe(temMainRptData, "card_errors", reportJson.optJSONObject("card_errors"));
  
                  database.updateClaimStatus(temMainRptData,0);
                  Intent updateIntent = new Intent("broadcast_claims_offline_sync");
                  updateIntent.putExtra("report", temMainRptData.toString());
                  updateIntent.setAction("broadcast_claims_offline_sync");
                  context.getApplicationContext().sendBroadcast(updateIntent);
                }
              }
            }
          }, 2, multipartBuilder);
          task.execute(data);
        }
      }
    }

  }

  /**
   * Starts the same sync as handleSyncPush, without the push or throttle checks. The catch covers
   * only errors while scheduling, not failures inside the tasks.
   */
  public static void syncAppsAsync(Context context){
    try{
      new AsyncTask<JSONObject, Void, JSONObject>() {
        @Override protected JSONObject doInBackground(JSONObject... jsonObjects) {
          return NotificationRouter.TextNotifier.buildSyncPayload(context);
        }

        @Override protected void onPostExecute(JSONObject jsonObject) {
          SyncRequestTask syncRequestTask = new SyncRequestTask(context, 1, jsonObject);
          syncRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            new String[] { AppConstants.updateCacheUrl, jsonObject.toString() });
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }catch (Exception e) {
      e.printStackTrace();    }
  }

  /**
   * 1 gives the version name, 2 the device name, 3 "model (product)". 4 gives a JSON string with
   * network status, network class, device, model, an online flag (1 or 0) and the SDK level, built
   * by calling itself for 2 and 3. Any other value, or a failure, gives "".
   */
  public static String getDeviceInfo(Context context, int infoType) {
    String info = "";
    switch (infoType) {
      case 1: {
        try {
          info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 2: {
        try {
          info = Build.DEVICE;
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 3: {
        try {
          info = Build.MODEL + " (" + Build.PRODUCT + ")";
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 4: {
        try {
          return CalronoHelper.buildJson("networkStatus", NetworkUtils.getNetworkStatus(context),
            "networkClass", NetworkUtils.getNetworkClass(context),
            "device", CalronoHelper.getDeviceInfo(context, 2),
            "deviceModel", CalronoHelper.getDeviceInfo(context, 3),
            "online", NetworkUtils.isOnline(context) ? 1 : 0,
            "os", Build.VERSION.SDK_INT).toString();
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
    }
    return info;
  }

  /**
   * A positive count sets the reload_apps flag in the background and broadcasts true after the
   * write, so receivers that read the flag find it set. Zero or less broadcasts false at once.
   */
  public static void updateReloadFlag(Context context, int updateCount){
    if(updateCount>0){
      TaskExecutor.executeStrings(new AsyncTask<String, Void, String>() {
        @Override protected String doInBackground(String... string) {
          CacheStore.put(context, "reload_apps", true);
          Log.d("calrono", "app sync: Updating reload_apps cache to true");
          return null;
        }

        @Override protected void onPostExecute(String result) {
          broadcastAppListUpdate(context, true);
        }
      }, new String[0], true);
    }
    else{
      broadcastAppListUpdate(context, false);
    }
  }


  /**
   * Carries an "updated" boolean extra; a receiver registered both locally and system-wide
   * receives it twice. A null context sends nothing.
   */
  private static void broadcastAppListUpdate(Context context , boolean updated){
    if(context!=null){
      Intent intent = new Intent("update-app-list");
      intent.putExtra("updated", updated);
      Log.d("calrono", "app sync: set 'updated' intent extra to -> " + updated);
      intent.setAction("update-app-list");
      Log.d("calrono", "app sync: Calling broadcast");
      // The same intent is sent through LocalBroadcastManager and through sendBroadcast.
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      context.sendBroadcast(intent);
    }
  }

  /**
   * Uploads pending contact inserts, updates and deletes in one bulk request. Database rows are
   * expanded into report lists; upserts go through appendOfflineReports and deletes through
   * appendReports, and nothing is sent when both lists are empty. On a "done" reply (any case),
   * returned contacts and customers reports refresh the offline dropdown data, and
   * server-confirmed deletions are removed locally. The status code is not checked; an unparsable
   * reply parses to an empty object and changes nothing.
   */
  public static void syncAll(final Context context, final String accountId){
    final String userId = getUserId(context, accountId);
    final AppDatabase database = AppDatabase.getInstance(context);

    JSONArray contactsToSync =database.getContactsToSync(false);
    JSONArray deletedContactsToSync =database.getContactsToSync(true);
    JSONArray updatedContactDetails = database.appendOfflineReports(contactsToSync, accountId, false);
    JSONArray deletedContactDetails = database.appendOfflineReports(deletedContactsToSync, accountId, true);

    if((updatedContactDetails==null || updatedContactDetails.length()==0) && (deletedContactDetails==null || deletedContactDetails.length()==0))
      return;

    JSONArray dataToSend = new JSONArray();
    CalronoHelper.appendOfflineReports(context, dataToSend, updatedContactDetails, userId, accountId);
    CalronoHelper.appendReports(context, dataToSend, deletedContactDetails, accountId);

    JSONObject obj = new JSONObject();
    // appRecord is left out when no entries were built.
    if(dataToSend.length()!=0){
      putSafe(obj, "appRecord", dataToSend);
    }
    putSafe(obj, "accountId",  accountId);
    putSafe(obj, "userid",  userId);
    putSafe(obj, "type", AppConstants.platformName);

    final JSONObject reqData = new JSONObject();
    String restUrl = AppConstants.baseUrl + "calrono/manage-bulk-request/";
    CalronoHelper.putSafe(reqData, "url", restUrl);
    putSafe(reqData, "data", obj);

    HttpRequestTask requestTask = new HttpRequestTask(context, new PostCallback() {
      @Override public void onResult(String result, int statusCode) {
        Log.v("response",""+result);
        JSONObject res =CalronoHelper.parseJson(result);
        if(res.optString("status").equalsIgnoreCase("done")){
          if(res.optJSONObject("result")!=null) {
            JSONArray newOrUpdated = res.optJSONObject("result").optJSONArray("reports");
            JSONArray deleted = res.optJSONObject("result").optJSONArray("deleted_reports");

            if (newOrUpdated != null) {
              AppDatabase database = AppDatabase.getInstance(context);
              for (int i = 0; i < newOrUpdated.length(); i++) {
                JSONObject app = newOrUpdated.optJSONObject(i);
                String appId = app.optString("appId");
                String appCode = app.optString("app_code");
                JSONArray updated = app.optJSONArray("reports");
                if(updated!=null){
                  if (appCode.equals("contacts") || appCode.equals("customers")) {
                    for (int pos = 0; pos < updated.length(); pos++) {
                      database.refreshDropdownInBackground(appId, accountId, updated.optJSONObject(pos), "online");
                    }
                  }
                }
              }
            }
            if (deleted != null) {
              AppDatabase database = AppDatabase.getInstance(context);
              for (int i = 0; i < deleted.length(); i++) {
                JSONObject app = deleted.optJSONObject(i);
                JSONArray array = app.optJSONArray("reports");
                String appId = app.optString("appId");

                if (array != null) {
                  database.deleteOfflineDropdowns(appId, accountId, array);
                }
              }
            }
          }
        }
      }
    }, 2);
    // The task is registered with NetworkChangeReceiver before it starts.
    NetworkChangeReceiver.addTask(requestTask);
    requestTask.execute(reqData);
  }

  /**
   * Reads pending attendance actions off the main thread and hands a non-empty list to Attnd on
   * the main thread.
   */
  public static void syncAttendance(final Context context, final String accountId, final String userId) {
    new AsyncTask<Void, Void, JSONArray>() {
      @Override protected JSONArray doInBackground(Void... voids) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        return appDatabase.getPendingAttendanceActions(accountId);
      }

      @Override protected void onPostExecute(JSONArray jsonArray) {
        super.onPostExecute(jsonArray);
        if(jsonArray!=null && jsonArray.length()>0){
          Attnd.syncPendingActions(context, jsonArray, accountId, userId, null);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Passes the application context rather than the caller's.
   */
  public static void sendErrorToServer(Context context, boolean value) {
    CalronoApplication.sendErrorToServer(context.getApplicationContext(), value);
  }

  /**
   * Replays manager actions on claims saved offline, one multipart request per report, with the
   * action in a "bulkData" form part. managerId is the current account's user; the accountId
   * argument only selects the reports. A comment is sent only for Rejected actions. Each report
   * must have a status, because equalsIgnoreCase is called on it. A success reply saves the result
   * as synced and broadcasts it; errors and failures leave the stored report as it is.
   */
  public static void syncClaimsManager(final Context context, final String accountId) {
    final AppDatabase database = AppDatabase.getInstance(context);
    ArrayList<JSONObject> reports = database.getOfflineReports(accountId);
    if(reports!=null && reports.size()>0) {

      for (int i = 0; i < reports.size(); i++) {
        JSONObject report = reports.get(i);
        JSONObject payload = new JSONObject();

        CalronoHelper.putSafe(payload, "reportId", report.optString("_id"));
        CalronoHelper.putSafe(payload, "managerId", getUserId(context, CacheStore.getString(context, "currentAccountId")));
        String actionStatus = report.optString("status", null);
        CalronoHelper.putSafe(payload, "status", actionStatus);

        if(actionStatus.equalsIgnoreCase("Rejected")){
          String comment = report.optString("comment", null);
          if(comment!=null)
            CalronoHelper.putSafe(payload, "comment", comment);
        }

        MultipartBody.Builder requestBody = new MultipartBody.Builder();
        requestBody.setType(MultipartBody.FORM);
        requestBody.addFormDataPart("bulkData", payload.toString());
        MultipartBody body = requestBody.build();

        RetrofitFactory.createRetrofit(context)
          .create(ApiService.class)
          .managerReimbursementAction(body)
          .enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
              JSONObject jsonObject;
              try {
                jsonObject = CalronoHelper.parseJson(response.string());
              } catch (Exception e) {
                jsonObject = new JSONObject();
              }
              if (jsonObject.optBoolean("success")) {
                JSONObject result = jsonObject.optJSONObject("result");
                database.updateOfflineReport(result, 1);
                Intent updateIntent = new Intent("broadcast_claims_mgr_offline_sync");
                updateIntent.putExtra("report", result.toString());
                updateIntent.setAction("broadcast_claims_mgr_offline_sync");
                context.getApplicationContext().sendBroadcast(updateIntent);

              }
            }

            @Override
            public void onNetworkError(IOException e) {
            }

            @Override
            public void onFailure(Throwable t) {
            }

            @Override
            public void onError(String errorBody) {
            }
          });
      }
    }
  }

  /**
   * Offline data and the token are cleared in the background. Alarms, prefs and the cache are then
   * cleared on the main thread, before sign-out, cancelling notifications and the restart at
   * StartActivity.
   */
  public static void logout(final Context context) {
    // unregisterUser runs first, in the background, with isLogout true, so offline data is wiped
    // and the token unregistered while the cached user details still exist. clearUserState in
    // onPostExecute then removes them.
    TaskExecutor.executeStrings(new AsyncTask<String, Void, String>() {
      @Override protected String doInBackground(String... strings) {
        Log.d("calrono", "doInBackground");
        unregisterUser(context, true);
        return null;
      }

      @Override protected void onPostExecute(String string) {
        Log.d("calrono", "onPostExecute");
        clearUserState(context);
        FirebaseAuth.getInstance().signOut();
        Intent eventIntent = createEventIntent(context);
        NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMan.cancelAll();
        context.startActivity(eventIntent);
      }
    }, new String[0], true);
  }

  /**
   * Sets extra "type" = "event"; NEW_TASK with CLEAR_TASK drops the existing back stack, so Back
   * cannot return into the old session.
   */
  public static Intent createEventIntent(Context context) {
    Intent intent = new Intent(context, StartActivity.class);
    intent.putExtra("type", "event");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return intent;
  }

  /**
   * Same background unregistration and foreground clearing as logout, but without Firebase
   * sign-out, notification cancelling or the restart; isLogout decides whether offline data is
   * wiped. execute() uses the serial AsyncTask executor.
   */
  public static void loadUserAndSync(Context context, boolean isLogout ){
    new AsyncTask<Void, Void, Void>() {

      @Override protected Void doInBackground(Void... voids) {
        unregisterUser(context, isLogout);
        return null;
      }

      @Override protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        clearUserState(context);
      }
    }.execute();
  }

  /** Runs off the main thread: reads the current account's userDetails, clears offline data on logout, then unregisters the token. */
  private static void unregisterUser(Context context, boolean isLogout) {
    // Read first, because the cache is cleared only after this method returns.
    JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + CacheStore.getString(context, "currentAccountId"));

    if(isLogout){
      //Clearing all offline data before logout.
      new OfflineSyncManager(context).clearAllData();
    }

    Log.w("calrono", "User Details ->"+userDetails);
    // When offline or when no user details are cached, no unregistration request is made.
    if (NetworkUtils.isOnline(context) && userDetails!=null && userDetails.length()!=0) {
      sendGcmToken(context, userDetails.optString("accountId"), userDetails.optString("userid"));
    }
  }

  /**
   * Order matters: cancelAttendanceAlarms and clearPrefs read accountDetails from CacheStore, so
   * CacheStore.clearAll must come last.
   */
  private static void clearUserState(Context context) {
    cancelAttendanceAlarms(context);
    clearAllPrefs(context);
    clearPrefs(context);
    stopServices(context);
    CacheStore.clearAll();
  }

  /**
   * Uses the token saved under "newGcmToken". When it is null, putSafe drops the key, so the
   * request carries no token. IOExceptions are printed and swallowed.
   */
  private static void sendGcmToken(Context context, String accountId, String userId) {
    String token = context.getSharedPreferences("gcm", 0).getString("newGcmToken", null);
    try {
      requestTokenUnregistration(accountId, userId, token, context);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads and returns the reply body and closes the stream in finally; sendGcmToken ignores the
   * text.
   */
  private static String requestTokenUnregistration(String accountId, String userId, String token, Context context) throws IOException {
    InputStream inputStream = null;
    try {
      inputStream = openTokenUnregistrationStream(accountId, userId, token, context);
      return readStream(inputStream);
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  /**
   * Posts one form field, bulkData, holding the account, user and token as JSON, URL-encoded and
   * written as UTF-8; headers come from NetworkRequestHeaders.openConnection. getInputStream
   * throws an IOException for an error status, and that exception reaches sendGcmToken.
   */
  private static InputStream openTokenUnregistrationStream(String accountId, String userId, String token, Context context) throws IOException {
    String restUrl = AppConstants.baseUrl + "gcm/unregister-gcm-token/";
    HttpURLConnection conn = NetworkRequestHeaders.openConnection(context, new URL(restUrl), accountId, false);
    conn.setRequestMethod("POST");
    JSONObject bulkData = new JSONObject();
    putSafe(bulkData, "accountId", accountId);
    putSafe(bulkData, "userId", userId);
    putSafe(bulkData, "token", token);
    String query = new Uri.Builder().appendQueryParameter("bulkData", bulkData.toString()).build().getEncodedQuery();
    OutputStream os = conn.getOutputStream();
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
    writer.write(query);
    writer.flush();
    writer.close();
    os.close();
    conn.connect();
    return conn.getInputStream();
  }

  /**
   * Cancels attendance alarms for every cached account. It must run while accountDetails is still
   * in CacheStore, which is why clearUserState calls it before CacheStore.clearAll.
   */
  private static void cancelAttendanceAlarms(Context context) {
    // For each cached account, the attendance cancellers run, then the night-shift broadcast is
    // cancelled both as a PendingIntent and in AlarmManager. PendingIntent matching ignores
    // extras, so the request code derived from accountId.hashCode() and the NotifierReceiver
    // target must equal those used when the alarm was set.
    JSONArray accounts = CacheStore.getJsonArray(context, "accountDetails");
    if (accounts == null) return;
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.optJSONObject(i);
      String accountId = account.optString("accountId");
      new AttendanceAlarmCanceller(context, accountId).cancel();
      new AttendanceAlarmScheduler(context, accountId).cancelAlarm();
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      Intent serviceIntent = new Intent(context, NotifierReceiver.class);
      serviceIntent.putExtra("attendance_notification_action_key", "");
      serviceIntent.putExtra("is_night_shift", false);
      // Flag 0 creates the PendingIntent if none exists, so a value comes back for the cancels to
      // act on.
      PendingIntent nightShiftPendingIntent = PendingIntent.getBroadcast(context, accountId.hashCode() + 121, serviceIntent,0);

      if (nightShiftPendingIntent != null) {
        nightShiftPendingIntent.cancel();
      }
      if (alarmManager != null) alarmManager.cancel(nightShiftPendingIntent);
    }
  }

  /**
   * Stopping a service that is not running has no effect, so this is harmless when tracking was
   * never started.
   */
  private static void stopServices(Context context) {
    context.stopService(new Intent(context, IdleTimerService.class));
    context.stopService(new Intent(context, NotifierService.class));
    context.stopService(new Intent(context, TrackingService.class));
  }


  /**
   * Derives a stable id from host and path with a name-based (MD5) UUID, swapping dashes for
   * underscores to give 32 hex digits grouped 8_4_4_4_12. Scheme, port and query are ignored, so
   * URLs that differ only in query share an id. A malformed URL gets a random id that differs on
   * each call.
   */
  public static String urlToId(String u) {
    try {
      URL url = new URL(u);
      return UUID.nameUUIDFromBytes((url.getHost() + url.getPath()).getBytes()).toString().replace("-", "_");
    } catch (Exception e) {
      return UUID.randomUUID().toString().replace("-", "_");
    }
  }

  /**
   * Returns the text after the last dot: "report.pdf" gives "pdf", and a string without dots comes
   * back whole. split drops trailing empty parts, so "name." gives "name", while "." splits to
   * nothing and is returned as is.
   */
  public static String getLastSegment(String value) {
    String[] parts = value.split("\\.");
    return parts.length > 0 ? parts[parts.length - 1] : value;
  }

  /**
   * Adds fileExtension, a formatted size and a "local" flag to a file entry. The local copy is
   * named from urlToId(filepath) plus the extension, and if that file exists the entry is local.
   * Otherwise, if the file at localFilePath exists, the entry is local and, unless filepath itself
   * names an existing file, that file is renamed to the id-based name. With neither file present,
   * "local" is not set. A name without a dot uses the whole name as its extension, and filesize
   * must be numeric.
   */
  public static void prepareFile(JSONObject fileElement, Context context) {
    String fileName = fileElement.optString("filename");
    String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
    putSafe(fileElement, "fileExtension", fileExtension);
    String displayFileSize = DocumentHelper.formatFileSize(Float.parseFloat(fileElement.optString("filesize", "0")));
    putSafe(fileElement, "displyFileSize", displayFileSize);
    String filePath = DocumentHelper.getDocsFilePath(context, CalronoHelper.urlToId(fileElement.optString("filepath"))) + "." + fileExtension;
    if ((new File(filePath)).exists()) {
      putSafe(fileElement, "local", true);
    } else if ((new File(DocumentHelper.getDocsFilePath(context, fileElement.optString("localFilePath")))).exists()) {
      putSafe(fileElement, "local", true);
      try {
        Uri uri = Uri.parse(fileElement.optString("filepath"));
        File file = new File(uri.toString());
        boolean fileExists = file.exists();
        if (fileExists) return;
      } catch (Exception e) {
        e.printStackTrace();
      }
      putSafe(fileElement, "local", true);
      (new File(DocumentHelper.getDocsFilePath(context, fileElement.optString("localFilePath")))).renameTo(new File(filePath));
    }
  }

  /**
   * Does not return null: a missing or non-object value yields a new empty object, which is not
   * stored back into object.
   */
  public static JSONObject getObjectOrEmpty(JSONObject object, String key) {
    return optObject(object, key, null);
  }

  /**
   * A null key, or a missing or non-object value, returns alt, or a new empty object when alt is
   * null.
   */
  public static JSONObject optObject(JSONObject object, String key, JSONObject alt) {
    if (key == null) return alt == null ? new JSONObject() : alt;
    JSONObject obj = object.optJSONObject(key);
    if (obj == null) obj = alt == null ? new JSONObject() : alt;
    return obj;
  }

  /**
   * Uses the per-account "messages_preferences_<id>" file; a null or empty account id reads 0
   * without touching preferences.
   */
  public static int getMessagePrefInt(Context context, String key, String accountId) {
    if (accountId == null || accountId.equals(""))
      return 0;
    SharedPreferences prefs = context.getSharedPreferences("messages_preferences_" + accountId, Context.MODE_PRIVATE);
    return prefs.getInt(key, 0);
  }

  /**
   * Writes with apply, so the change reaches disk asynchronously; a null or empty account id is
   * ignored.
   */
  public static synchronized void removeMessagePref(Context context,String key,String accountId) {
    if (accountId == null || accountId.equals(""))
      return;
    SharedPreferences prefs = context.getSharedPreferences("messages_preferences_" + accountId, Context.MODE_PRIVATE);
    prefs.edit().remove(key).apply();
  }

  /**
   * Same rules as removeMessagePref: empty account ids are ignored and apply returns before the
   * disk write.
   */
  public static void putMessagePrefInt(Context context, String key, int value, String accountId) {
    if (accountId == null || accountId.equals(""))
      return;
    SharedPreferences prefs = context.getSharedPreferences("messages_preferences_" + accountId, Context.MODE_PRIVATE);
    prefs.edit().putInt(key, value).apply();
  }

  /**
   * True only when both automatic time and automatic time zone are set to 1; the two branches make
   * the same calls.
   */
  public static boolean isAutoTimeEnabled(Context context) {
    int autoTime = 0;
    int autoTimeZone = 0;
    boolean enabled;
    if (Build.VERSION.SDK_INT >= 17) {
      autoTime = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0);
      autoTimeZone = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0);
    }
    else{
      autoTime = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AUTO_TIME, 0);
      autoTimeZone = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE, 0);
    }

    enabled = autoTime == 1 && autoTimeZone == 1;

    return enabled;
  }

  /**
   * date.getTime() passes milliseconds, which SimpleDateFormat.format accepts as a Number.
   */
  public static String formatDate(Date date, String format) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
    return simpleDateFormat.format(date.getTime());
  }

  /**
   * The US locale keeps month and day names in English whatever the device language.
   */
  public static String formatDateTime(DateTime dateTime, String format) {
    return DateTimeFormat.forPattern(format).withLocale(Locale.US).print(dateTime);
  }

  /**
   * Throws IllegalArgumentException when the string does not fit the pattern.
   */
  public static DateTime parseDateTime(String dateString, String format) {
    return DateTimeFormat.forPattern(format).withLocale(Locale.US).parseDateTime(dateString);
  }

  /**
   * Unlike the other helpers, this uses the device locale, so month names follow the user's
   * language.
   */
  public static String formatNow(String format) {
    return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
  }

  /**
   * US grouping with up to three fraction digits: 1234567.891 gives "1,234,567.891". A value that
   * is not a number falls back to String.valueOf.
   */
  public static String formatNumber(Object value) {
    try {
      return NumberFormat.getNumberInstance(Locale.US).format(value);
    } catch (Exception e) {
      e.printStackTrace();
      return String.valueOf(value);
    }
  }

  /**
   * 1500.5 gives the rupee symbol, a space and "1,500.5".
   */
  public static String formatRupees(Context context, double amount) {
    try {
      return context.getString(R.string.rupee_symbol) + " " + NumberFormat.getNumberInstance(Locale.US).format(amount);
    } catch (Exception e) {
      e.printStackTrace();
      return String.valueOf(amount);
    }
  }

  /**
   * A null, empty or unparsable string yields the current time, so callers cannot tell bad input
   * from now.
   */
  public static Date parseDate(String dateStr, String format) {
    if (!(dateStr==null || "".equals(dateStr))) {
      Date date;
      try {
        date = new SimpleDateFormat(format, Locale.US).parse(dateStr);
      } catch (ParseException e) {
        e.printStackTrace();
        date = new Date();
      }
      return date;
    } else
      return new Date();
  }

  /**
   * Compares year and day of year with today and with yesterday; yesterday is computed by
   * Calendar, so it stays right across a year boundary. Other days use outputFormat in the US
   * locale.
   */
  public static String formatRelativeDate(Calendar calendar, String outputFormat) {
    if (calendar == null) {
      return null;
    }

    Calendar currentCal = Calendar.getInstance();
    Calendar yesterdayCal = Calendar.getInstance();
    yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);

    if (currentCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && currentCal.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
      return CalronoApplication.getInstance().getString(R.string.today);
    } else if (yesterdayCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && yesterdayCal.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
      return CalronoApplication.getInstance().getString(R.string.yesterday);
    } else {
      return formatCalendar(calendar, outputFormat);
    }

  }

  public static String formatCalendar(Calendar calendar, String outputFormat) {
    SimpleDateFormat sdf = new SimpleDateFormat(outputFormat, Locale.US);
    return sdf.format(calendar.getTime());
  }

  /**
   * Trims, then rearranges dd-MM-yyyy HH:mm:ss.SSS into yyyy-MM-dd HH:mm:ss.SSS; null, blank or
   * unparsable input gives null. SimpleDateFormat is lenient by default, so out-of-range fields
   * roll over instead of failing.
   */
  public static String reformatDate(String dateString) {
    dateString = dateString == null ? null : dateString.trim();
    if (dateString != null && !dateString.equals("")) {
      try {
        Date date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(dateString);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
      } catch (ParseException e) {
        e.printStackTrace();
        return null;
      }

    }
    return null;
  }

  /**
   * General form of reformatDate: trims, parses with sourceFormat and prints with targetFormat,
   * both in the US locale; null, blank or unparsable input gives null.
   */
  public static String reformatDateStr(String dateString, String sourceFormat, String targetFormat) {
    if (dateString != null) {
      dateString = dateString.trim();
      if (!dateString.equals("")) {
        try {
          Date date = new SimpleDateFormat(sourceFormat, Locale.US).parse(dateString);
          return new SimpleDateFormat(targetFormat, Locale.US).format(date);
        } catch (ParseException e) {
          e.printStackTrace();
          return null;
        }

      }
    }
    return null;
  }

  /**
   * config.pos "prepend" puts config.value before input and "append" puts it after; any other pos,
   * or a null config, returns input unchanged.
   */
  public static String applyPrefixSuffix(String input, JSONObject config) {
    if (config != null) {
      String pos = config.optString("pos");
      String text = config.optString("value");
      if (pos.equals("prepend")) {
        input = text + input;
      } else if (pos.equals("append")) {
        input = input + text;
      }
    }
    return input;
  }

  /**
   * Null when the string does not match the format.
   */
  public static Calendar parseCalendar(String dateString, String format) {
    SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
    Calendar result = null;
    try {
      result = Calendar.getInstance();
      result.setTime(df.parse(dateString));
    } catch (ParseException e) {
      e.printStackTrace();
      result = null;
    }
    return result;
  }

  /**
   * A button is added only when its text resource id is non-zero and its listener is non-null.
   */
  public static AlertDialog buildDialog(Context context, int title, int positiveBtnText, int nagetiveBtnText, DialogInterface.OnClickListener positiveBtnListener, DialogInterface.OnClickListener negativeBtnListener, boolean cancellable) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    dialogBuilder.setTitle(title);
    dialogBuilder.setCancelable(cancellable);
    if (nagetiveBtnText != 0 && negativeBtnListener != null)
      dialogBuilder.setNegativeButton(nagetiveBtnText, negativeBtnListener);
    if (positiveBtnText != 0 && positiveBtnListener != null)
      dialogBuilder.setPositiveButton(positiveBtnText, positiveBtnListener);
    return dialogBuilder.create();
  }

  /**
   * Same as buildDialog, with a message string instead of a title resource.
   */
  public static AlertDialog buildMessageDialog(Context context, String message, int positiveBtnText, int nagetiveBtnText, DialogInterface.OnClickListener positiveBtnListener, DialogInterface.OnClickListener negativeBtnListener, boolean cancellable) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    dialogBuilder.setMessage(message);
    dialogBuilder.setCancelable(cancellable);
    if (nagetiveBtnText != 0 && negativeBtnListener != null)
      dialogBuilder.setNegativeButton(nagetiveBtnText, negativeBtnListener);
    if (positiveBtnText != 0 && positiveBtnListener != null)
      dialogBuilder.setPositiveButton(positiveBtnText, positiveBtnListener);
    return dialogBuilder.create();
  }


  /**
   * Whitespace counts as content here; trimToNull treats blank as empty.
   */
  public static boolean isEmpty(String value) {
    return value == null || "".equals(value);
  }

  /**
   * Resets the EditText to a single-line text field first, so settings from an earlier
   * configuration do not carry over, then applies the field's sub_type. For "phone", the digits
   * listener is set after the input type so that only digits and "+" are accepted. An unknown
   * sub_type keeps the plain text setup.
   */
  public static void configureInput(JSONObject fEntry, EditText editText) {
    editText.setMinLines(0);
    editText.setSingleLine(true);
    editText.setInputType(InputType.TYPE_CLASS_TEXT);
    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    editText.setKeyListener(TextKeyListener.getInstance());

    if (fEntry.optString("sub_type").equals("phone")) {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      editText.setKeyListener(DigitsKeyListener.getInstance("1234567890+"));
    } else if (fEntry.optString("sub_type").equals("email")) {
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    } else if (fEntry.optString("sub_type").equals("number")) {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    } else if (fEntry.optString("sub_type").equals("text")) {
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }
  }

  /**
   * Toasts the hint only for a disabled field whose hintText object is enabled.
   */
  public static void showDisabledHint(JSONObject field, Context context) {
    if (field.optBoolean("disabled", false) && field.optJSONObject("hintText") != null
      && field.optJSONObject("hintText").optBoolean("enabled")) {
      Toast.makeText(context, field.optJSONObject("hintText").optString("value"), Toast.LENGTH_SHORT).show();
    }
  }

  /** Replaces the contact objects of the payload with their ids (temporary ids for unsaved ones). */
  private static JSONObject flattenContactIds(JSONObject postData) {
    // Replaces postData.contacts in place with a list of id strings, using temporary_report_id
    // when _id is blank after trimming, and returns the same object. Without a contacts array,
    // postData is left unchanged.
    if (postData != null) {
      JSONArray contactsArray = postData.optJSONArray("contacts");
      JSONArray newContactsArray = new JSONArray();
      if (contactsArray != null) {
        for (int i = 0; i < contactsArray.length(); i++) {
          if (contactsArray.optJSONObject(i).optString("_id").trim().equals("")) {
            newContactsArray.put(contactsArray.optJSONObject(i).optString("temporary_report_id"));
          } else {
            newContactsArray.put(contactsArray.optJSONObject(i).optString("_id"));
          }
        }
        CalronoHelper.putSafe(postData, "contacts", newContactsArray);
      }
    }
    return postData;
  }

  /**
   * The activity's intent carries the notification id as the "_id" extra; errors are printed and
   * ignored.
   */
  public static void markNotificationFromIntent(final Activity context, final String accountId) {
    try {
      Intent i=context.getIntent();
      if (i!=null){
        String id=i.getStringExtra("_id");
        if (id!=null) {
          markNotificationRead(context,id,accountId);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fetches the instance token only when Play services are available, then saves and registers it
   * through MyGcmListenerService on success. The listener runs later, so the method returns before
   * the token is known.
   */
  public static void registerFcmToken(final Context context) {
    if (checkPlayServicesAvailable(context))

      FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          InstanceIdResult result = task.getResult();
          if(result!=null) {
          String token = result.getToken();
            MyGcmListenerService.saveGcmToken(context, token);
            MyGcmListenerService.registerGcmToken(context, token);
          }
        }
      });
  }

  /**
   * Fire-and-forget: the callback ignores the result.
   */
  public static void markNotificationRead(Context context,String id,String accountId){
    JSONObject payload = new JSONObject();
    JSONObject inner = new JSONObject();
    CalronoHelper.putSafe(inner, "accountId", accountId);
    CalronoHelper.putSafe(inner, "userId" , getUserId(context,accountId));
    CalronoHelper.putSafe(inner, "_id" , id);
    CalronoHelper.putSafe(payload, "url", AppConstants.baseUrl + "calrono/mark-notification-read/");
    CalronoHelper.putSafe(payload, "data", inner);
    new PostToServerTask(context,new PostCallback() {

      @Override
      public void onResult(String result, int statusCode) {

      }
    }, 2,accountId).execute(payload);
  }

  /**
   * 0 is ConnectionResult.SUCCESS; for a user-resolvable error, the Play services dialog is shown
   * on the activity.
   */
  public static void checkPlayServices(Activity activity) {
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = getPlayServicesStatus(activity);
    if (result != 0 && googleAPI.isUserResolvableError(result)) {
      googleAPI.getErrorDialog(activity, result, 2404).show();
    }
  }

  public static int getPlayServicesStatus(Context context){
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
  }


  /**
   * False for any result other than success; the toast appears only when the user could resolve
   * the problem.
   */
  private static boolean checkPlayServicesAvailable(Context context){
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = getPlayServicesStatus(context);
    if (result != 0) {
      if (googleAPI.isUserResolvableError(result)) {
        Toast.makeText(context,"Google play services not available",Toast.LENGTH_LONG).show();
      }
      return false;
    }
    return true;
  }

  /**
   * Unknown types fall back to the more-dots icon; a null type throws, as any switch on a null
   * String does.
   */
  public static Drawable getActionIcon(Context context,String type){
    switch (type){
      case "phone": return context.getResources().getDrawable(R.drawable.call_vector);
      case "sms": return context.getResources().getDrawable(R.drawable.ic_message_profile);
      case "whatsApp": return context.getResources().getDrawable(R.drawable.ic_whatsapp_logo);
      case "calrono_message": return context.getResources().getDrawable(R.drawable.ic_message_2);
      case "email": return context.getResources().getDrawable(R.drawable.ic_email);
      default: return context.getResources().getDrawable(R.drawable.ic_more_dots);
    }
  }

  /**
   * Routes to the matching ActivityLauncher action with the contact's mobile, email or whole
   * object; an unknown channel does nothing, and a null channel throws.
   */
  public static void openContactChannel(UserProfileActivity activity, String channel, JSONObject contact){
    switch (channel){
      case "phone":
        ActivityLauncher.dialNumber(activity,contact.optString("mobile"));
        break;
      case "sms":
        ActivityLauncher.sendSms(activity,contact.optString("mobile"));
        break;
      case "email":
        ActivityLauncher.sendEmail(activity,contact.optString("email"));
        break;
      case "calrono_message":
        ActivityLauncher.openConversation(activity,contact);
        break;
      case "whatsApp":
        if(contact.optString("mobile")!=null)
          ActivityLauncher.openWhatsApp(activity,contact.optString("mobile"));
        break;
    }
  }

  /**
   * Any exception, such as a missing service, is logged and reported as not connected.
   */
  public static boolean isNetworkConnected(Context context) {
    try {
      ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
      return !(networkInfo == null || !networkInfo.isConnected());
    } catch (Exception e) {
      Log.e("calrono", e.toString() + "");
    }
    return false;
  }

  /**
   * Treats a stored push token in the "gcm" preferences as proof of a signed-in user;
   * clearAllPrefs and clearPrefs clear that file at logout, which turns this false.
   */
  public static boolean isLoggedIn(Context context) {
    String token = context.getSharedPreferences("gcm", 0).getString("newGcmToken", null);
    if (token == null) {
      Log.d("calrono", "NOT LOGGED IN");
      return false;
    }
    Log.d("calrono", "LOGGED IN");
    return true;
  }

  /**
   * Debug log only.
   */
  public static void logNotificationStatus(Context context) {
    boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
    Log.d("calrono", "Notifications " + (enabled ? "allowed" : "not allowed"));
  }

  /**
   * Tags crash reports with the user's id and profile fields; missing fields are sent as "".
   */
  public static void setCrashlyticsUser(JSONObject userDetails) {
    try {
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      crashlytics.setUserId(userDetails.optString("userid"));
      crashlytics.setCustomKey("email", userDetails.optString("email"));
      crashlytics.setCustomKey("userName", userDetails.optString("firstName") + " " + userDetails.optString("lastName"));
      crashlytics.setCustomKey("account", userDetails.optString("org_name"));
      crashlytics.setCustomKey("accountId", userDetails.optString("accountId"));
      crashlytics.setCustomKey("mobileno", userDetails.optString("mobileno"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean hasColumn(SQLiteDatabase database, String table, String column) {
    Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
    try {
      cursor.moveToFirst();
      do {
        if (cursor.getString(cursor.getColumnIndex("name")).equals(column)) {
          return true;
        }
      } while (cursor.moveToNext());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      cursor.close();
    }
    return false;
  }

  /**
   * From API 19, a location mode other than 0 (LOCATION_MODE_OFF) means enabled; earlier versions
   * check that the allowed-providers list is not empty.
   */
  public static boolean isLocationEnabled(Context context) {
    if (Build.VERSION.SDK_INT >= 19) {
      int locationMode;
      try {
        locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
        locationMode = 0;
      }
      return locationMode != 0;
    } else {
      String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      return !TextUtils.isEmpty(locationProviders);
    }
  }

  /**
   * Picks a vendor-specific auto-start settings screen by Build.MANUFACTURER. For one vendor,
   * three known screens are tried in turn until one resolves; for another, only below API 26.
   * Other devices return without a dialog. The dialog appears only when the chosen intent
   * resolves, and an exception from starting it is logged to Crashlytics.
   */
  public static void showAutoStartDialog(final Context context) {
    String manufacturer = android.os.Build.MANUFACTURER;
    final Intent i = new Intent();
    if ("xiaomi".equalsIgnoreCase(manufacturer)) {
      i.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
    } else if ("oppo".equalsIgnoreCase(manufacturer)) {
      i.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
    } else if ("vivo".equalsIgnoreCase(manufacturer)) {
      i.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
      if (!isIntentResolvable(context, i)) {
        i.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        if (!isIntentResolvable(context, i)) {
          i.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
        }
      }
    } else if (Build.VERSION.SDK_INT < 26 && "oneplus".equalsIgnoreCase(manufacturer)) {
      i.setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
    } else {
      return;
    }
    boolean isResolvable = isIntentResolvable(context, i);
    if (isResolvable) {
      AlertDialog alertDialog = buildDialog(context, R.string.auto_start_info, R.string.take_me_there, R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          try {
            context.startActivity(i);
          } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e));
          }
        }
      }, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }, true);
      alertDialog.show();
    }
  }

  /**
   * True when at least one activity matches with MATCH_DEFAULT_ONLY.
   */
  public static boolean isIntentResolvable(Context context, Intent i) {
    boolean isResolvable = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    return isResolvable;
  }

  /**
   * Uploads pending generic app reports in one request. Updates become "insert" or "update"
   * entries depending on whether the stored data has an _id, and their node media go into one
   * shared multipart builder. Deletes carry the id, or the temporary id when there is none. userId
   * and accountId in the body come from the current account, while the accountId argument is used
   * to look up forms. On a 200 with status exactly "Done", confirmed reports are marked online and
   * confirmed deletions are removed locally.
   */
  public static void syncOfflineRequests(Context context, String accountId) {
    JSONObject reportsObject = new JSONObject();
    AppDatabase appDatabase = AppDatabase.getInstance(context);

    JSONArray reports = new JSONArray();
    JSONArray updatedAppReports = appDatabase.getOfflineReports(context, false);
    JSONArray deletedAppReports = appDatabase.getOfflineReports(context, true);

    MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

    if((updatedAppReports==null || updatedAppReports.length()==0) && (deletedAppReports==null || deletedAppReports.length()==0))
      return;

    for (int i = 0; i < updatedAppReports.length(); i++) {
      JSONObject updatedAppReport = updatedAppReports.optJSONObject(i);
      JSONObject dataToSend = updatedAppReport.optJSONObject("dataToSend");
      if(dataToSend!=null){
        String appId = dataToSend.optString("appId");
        StageRecord stageRecord = new OfflineSyncManager(context).findApp(appId, accountId);
        JSONObject form = stageRecord.getData();
        JSONObject payLoad = CalronoHelper.parseJson(dataToSend.toString());

        JSONArray pushNodes = payLoad.optJSONArray("nodes");

        if (pushNodes != null) {
          for (int nodeIndex = 0; nodeIndex < pushNodes.length(); nodeIndex++) {
            JSONObject node = pushNodes.optJSONObject(nodeIndex);
            JSONObject allFields = buildPageFieldMap(form, context);
            FormPartsWriter.addMediaParts(node, allFields, entityBuilder, context);
          }
        }

        JSONObject reportfromAppDatabase = new JSONObject();

        String id = dataToSend.optString("_id");
        // Insert when the stored data has no server _id yet.
        CalronoHelper.putSafe(reportfromAppDatabase, "action", (id.equals("")) ? "insert" : "update");
        CalronoHelper.putSafe(reportfromAppDatabase, "appId", dataToSend.optString("appId"));
        CalronoHelper.putSafe(reportfromAppDatabase, "record_version", dataToSend.optInt("record_version", 0));
        CalronoHelper.putSafe(reportfromAppDatabase, "data", payLoad);

        reports.put(reportfromAppDatabase);
      }
    }

    for (int i = 0; i < deletedAppReports.length(); i++) {
      JSONObject deletedAppReport = deletedAppReports.optJSONObject(i);
      JSONObject dataToSend = deletedAppReport.optJSONObject("dataToSend");
      if(dataToSend!=null) {

        JSONObject reportfromAppDatabase = new JSONObject();

        CalronoHelper.putSafe(reportfromAppDatabase, "action", OfflineAction.DELETE);
        CalronoHelper.putSafe(reportfromAppDatabase, "appId", dataToSend.optString("appId"));
        CalronoHelper.putSafe(reportfromAppDatabase, "record_version", dataToSend.optInt("record_version", 0));
        String id = dataToSend.optString("_id");
        CalronoHelper.putSafe(reportfromAppDatabase, "_id", (id.equals("")) ? dataToSend.optString("temporary_report_id") : dataToSend.optString("_id"));
        reports.put(reportfromAppDatabase);
      }
    }

    CalronoHelper.putSafe(reportsObject, "reports", reports);
    CalronoHelper.putSafe(reportsObject, "userId", getUserId(context, null));
    CalronoHelper.putSafe(reportsObject, "accountId", FeedViewUtils.getCurrentAccountId(context));
    JSONObject nodeObj = new JSONObject();
    CalronoHelper.putSafe(nodeObj, "data", reportsObject);
    String restURL = AppConstants.baseUrl + "calrono/offline-requests/";
    CalronoHelper.putSafe(nodeObj, "url", restURL);

    HttpRequestTask requestTask = new HttpRequestTask(context, new PostCallback() {
      @Override public void onResult(String result, int statusCode) {
        if (statusCode == 200) {
          JSONObject responseObj = CalronoHelper.parseJson(result);
          if (responseObj.optString("status").equals("Done")) {
            JSONObject resultJsonObj = responseObj.optJSONObject("result");
            JSONArray reports = resultJsonObj.optJSONArray("reports");
            JSONArray deletedReports = resultJsonObj.optJSONArray("deleted_reports");

            if (reports != null) {
              for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.optJSONObject(i);
                JSONArray reportsArray = report.optJSONArray("reports");
                if(reportsArray!=null){
                  for(int index=0;index<reportsArray.length();index++) {
                    appDatabase.updateAppReportStatus(reportsArray.optJSONObject(index), "online");
                  }
                }
              }
            }
            if (deletedReports != null) {
              for (int i = 0; i < deletedReports.length(); i++) {
                JSONObject report = deletedReports.optJSONObject(i);
                JSONArray reportsArray = report.optJSONArray("reports");
                if(reportsArray!=null){
                  for(int index=0;index<reportsArray.length();index++) {
                    appDatabase.deleteAppReports(reportsArray.optString(index));
                  }
                }
              }
            }
          }
        }
      }
    }, 2, entityBuilder);

    requestTask.execute(nodeObj);
  }

  /**
   * Standard failure object: {"success":false,"error":"client_error"}.
   */
  public static JSONObject errorJson() {
    return buildJson("success", false, "error", "client_error");
  }

  /**
   * Trims, and returns null for null or blank input.
   */
  public static String trimToNull(String value) {
    if (value != null) {
      value = value.trim();
      if (value.length() <= 0)
        value = null;
    }
    return value;
  }

  /**
   * Describes the current account and device: device "android", account and user ids, the current
   * time as Date.toString text, the version name, and the parsed extras from
   * getDeviceInfo(context, 4). Cached user details for the current account must exist.
   */
  public static JSONObject buildDeviceInfo(Context context) {
    JSONObject obj = new JSONObject();
    JSONObject origin = CacheStore.getJsonObject(context, "userDetails_" + CacheStore.getString(context, "currentAccountId"));
    CalronoHelper.putSafe(obj, "device", "android");
    CalronoHelper.putSafe(obj, "account", origin.optString("accountId"));
    CalronoHelper.putSafe(obj, "user", origin.optString("userid"));
    CalronoHelper.putSafe(obj, "time", (new Date()).toString());
    CalronoHelper.putSafe(obj, "version", CalronoHelper.getDeviceInfo(context, 1));
    CalronoHelper.putSafe(obj, "extras", CalronoHelper.parseJson(CalronoHelper.getDeviceInfo(context, 4)));
    return obj;
  }

  /**
   * Takes alternating keys and values: buildJson("a", 1, "b", "x") gives {"a":1,"b":"x"}. Keys
   * must be Strings, an odd count throws ArrayIndexOutOfBoundsException at the last key, and a
   * null value leaves its key out.
   */
  public static JSONObject buildJson(Object... params) {
    JSONObject obj = new JSONObject();
    for (int i = 0; i < params.length; i += 2) {
      String key = (String) params[i];
      Object value = params[i + 1];
      CalronoHelper.putSafe(obj, key, value);
    }
    return obj;
  }

  /**
   * Builds a one-entry object; a null value gives an empty object.
   */
  public static JSONObject singleJson(String key, Object value) {
    JSONObject obj = new JSONObject();
    CalronoHelper.putSafe(obj, key, value);
    return obj;
  }

  /**
   * Width in pixels of the default display as reported to this activity.
   */
  public static int getScreenWidth(Activity activity) {
    DisplayMetrics displaymetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    int width = displaymetrics.widthPixels;
    return width;
  }

  /**
   * Height in pixels of the default display as reported to this activity.
   */
  public static int getScreenHeight(Activity activity) {
    DisplayMetrics displaymetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    int height = displaymetrics.heightPixels;
    return height;
  }

  /** Builds the expression string of a formula field from its tokens. */
  public static String evaluateFormula(JSONObject record, JSONArray tokens, List<Object> stageData, StageValues stageValues) {
    // Produces a text expression, not its result. Operators and numbers are copied as given, and
    // "now" becomes epoch seconds. A field token uses the current stage's monitor value when
    // stageValues is given and the field is a monitor of that stage; otherwise the resolver
    // supplies it. A blank operand becomes 1 after "/" or "*" and 0 otherwise, so [10, divided,
    // empty field] gives "10/1". An empty date-type operand aborts the whole formula with "".
    WorkflowFieldResolver resolver = new WorkflowFieldResolver("formulaField", stageData);
    String expression = "";
    for (int i = 0; i < tokens.length(); i++) {
      String type = tokens.optJSONObject(i).optString("type");
      JSONObject token = tokens.optJSONObject(i);
      switch (type) {
        case "operator multiply":
        case "operator":
        case "operator closebrakets":
        case "operator divided":
        case "operator minus":
        case "operator plus":
        case "operator openbraket":
          expression = expression + tokens.optJSONObject(i).optString("value");
          break;
        case "number":
          expression = expression + tokens.optJSONObject(i).optString("value");
          break;
        case "now":
          expression = expression + String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000L);
          break;
        case "field": {
          String value;
          if (token.optJSONObject("field") != null && token.optJSONObject("field").optBoolean("monitor")) {
            // getStageId reads the stage id from stageData position 1.
            String stageId = getStageId(stageData);
            if (stageValues != null && token.optJSONObject("field").optString("stage_id").equals(stageId)) {
              value = getMonitorValue(token, stageValues.monitorValues);
            } else {
              value = resolver.getFieldValue(token.optJSONObject("field"), record).toString();
            }
          } else {
            value = resolver.getFieldValue(token.optJSONObject("field"), record).toString();
            if (isEmptyDateField(token, value)) {
              return "";
            }
          }
          if (value == null) {
            value = "";
          }
          // Empty operands become 1 after a division or multiplication, else 0
          String fallback = expression.length() > 0
            && (expression.substring(expression.length() - 1).equals("/") || expression.substring(expression.length() - 1).equals("*"))
            ? "1" : "0";
          if (value.trim().equals("")) {
            value = fallback;
          }
          expression = expression + value;
          break;
        }
        case "senderNode": {
          Object nodeValue = getNodeValue(token.optJSONObject("field"),
            CacheStore.getCurrentAccountId(CalronoApplication.getInstance().getApplicationContext()));
          if (isEmptyDateField(token, nodeValue)) {
            return "";
          }
          // Sender node values are converted to epoch form by field type before being appended.
          expression = expression + new FieldValueConverter().convertToEpoch(token.optJSONObject("field").optString("type"), nodeValue);
          break;
        }
        default:
          break;
      }
    }
    return expression;
  }

  /** Builds the expression string of a summary field, reading values from record or else from baseRecord. */
  public static String evaluateSummary(JSONObject baseRecord, JSONArray tokens, JSONObject record) {
    // Reads each field from record and, when it is blank there, from baseRecord. Unlike
    // evaluateFormula, a blank operand becomes 1 only after "/", so "3*" followed by a blank field
    // gives "3*0". The plain "operator" type falls to the default branch and adds nothing.
    WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields");
    String expression = "";
    for (int i = 0; i < tokens.length(); i++) {
      String type = tokens.optJSONObject(i).optString("type");
      JSONObject token = tokens.optJSONObject(i);
      switch (type) {
        case "operator multiply":
        case "operator closebrakets":
        case "operator divided":
        case "operator minus":
        case "operator plus":
        case "operator openbraket":
          expression = expression + tokens.optJSONObject(i).optString("value");
          break;
        case "number":
          expression = expression + tokens.optJSONObject(i).optString("value");
          break;
        case "field": {
          String value = resolver.getFieldValue(token.optJSONObject("field"), record).toString().trim();
          if (value.equals("")) {
            value = resolver.getFieldValue(token.optJSONObject("field"), baseRecord).toString();
          }
          String fallback = expression.length() > 0 && expression.substring(expression.length() - 1).equals("/") ? "1" : "0";
          if (value.trim().equals("")) {
            value = fallback;
          }
          expression = expression + value;
          break;
        }
        default:
          break;
      }
    }
    return expression;
  }

  /**
   * Field ids carry a "monitorValues." prefix, which is removed to form the map key:
   * "monitorValues.left" reads the "left" entry. A missing entry gives "".
   */
  private static String getMonitorValue(JSONObject token, HashMap<String, String> monitorValues) {
    String value = monitorValues.get(token.optJSONObject("field").optString("_id").replace("monitorValues.", ""));
    if (value != null) {
      return value;
    }
    return "";
  }

  /**
   * Inserts jsonObject before the element at position and keeps that element, so the result is one
   * longer: [a, b, c] at 1 gives [a, x, b, c]. A position outside the array copies the elements
   * unchanged and leaves jsonObject out.
   */
  public static JSONArray replaceAt(JSONArray jsonArray, JSONObject jsonObject, int position) {
    JSONArray result = new JSONArray();
    for (int i = 0; i < jsonArray.length(); i++) {
      if (i == position)
        result.put(jsonObject);

      result.put(jsonArray.optJSONObject(i));
    }
    return result;
  }

  /**
   * Adds nine per-account preference file names for each cached account. Needs accountDetails
   * still in CacheStore; an error leaves the list as built so far.
   */
  private static void collectPrefNames(ArrayList<String> prefNames, Context context) {
    try {

      JSONArray accounts = CacheStore.getJsonArray(context, "accountDetails");
      Log.w("calrono", "availableAccountDetails ->"+accounts);
      if (accounts != null) {
        for (int i = 0, len = accounts.length(); i < len; i++) {
          JSONObject account = accounts.optJSONObject(i);
          String accountId = account.optString("accountId");
          prefNames.add("eirisPref_" + accountId);
          prefNames.add("version_" + accountId);
          prefNames.add("userDetails_" + accountId);
          prefNames.add("contacts_sync_time_" + accountId);
          prefNames.add("customers_sync_time_" + accountId);
          prefNames.add("attendance_" + accountId);
          prefNames.add("rmb_prefs_" + accountId);
          prefNames.add("messages_preferences_" + accountId);
          prefNames.add("trackingDetails_" + accountId);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Clears the fixed, account-less preference files, including "gcm", whose token isLoggedIn
   * checks. apply writes asynchronously.
   */
  private static void clearAllPrefs(Context context) {
    // If new preferences are added, make sure to add them here as well
    ArrayList<String> prefNames = new ArrayList<String>(Arrays.asList("store", "gcm", "eirisPref", "version", "userDetails", "attendance", "rmb_prefs", "messages_preferences"));
    for (String prefName : prefNames) {
      context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().apply();
    }
  }

  /**
   * Clears "store", "gcm" and the per-account files listed by collectPrefNames; clearUserState
   * runs it before CacheStore.clearAll because the account list is read from the cache.
   */
  private static void clearPrefs(Context context) {
    // If new preferences are added, make sure to add them here as well
    ArrayList<String> prefNames = new ArrayList<>(Arrays.asList("store", "gcm"));
    collectPrefNames(prefNames, context);
    for (String prefName : prefNames) {
      context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().apply();
    }
  }

  /**
   * stageData position 1 must hold a JSONObject when present; null or shorter lists give "".
   */
  private static String getStageId(List<Object> stageData) {
    if(stageData!=null && stageData.size()>1) {
      JSONObject dummyRef = (JSONObject) stageData.get(1);
      if (dummyRef != null) return dummyRef.optString("stageId");
    }
    return "";
  }

  /**
   * Clears the task and finishes the calling activity, so StartActivity becomes the root of a
   * fresh task.
   */
  public static void restartToStartActivity(Activity context) {
    Intent intent = new Intent(context, StartActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
    context.finish();
  }
}
