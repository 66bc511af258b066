/*
 * Sets up app-wide services at startup and turns crashes into bug reports that are stored locally
 * and later posted to the server. onCreate stores the singleton, initialises time zones,
 * Crashlytics, notification channels and Firestore, starts a background load of the current user's
 * details, registers a connectivity receiver on newer Android versions, and installs a crash
 * handler that chains to the previous one. handleUncaughtException builds a report with
 * buildErrorReport and saves it through AppDatabase. sendErrorToServer reads the saved reports for
 * the current account, posts them with postBugReport, and deletes them once a response arrives.
 * Methods find the current user through the "currentAccountId" key in CacheStore.
 */
package mobi.calrono.app;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.firestore.FirebaseFirestore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.notification.NotificationChannelHelper;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.NetworkRequestHeaders;
import mobi.calrono.appsv2.rx.SubjectHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application class extending MultiDex; app-wide initialization is done here.
 */
public class CalronoApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getInstance and getCalronoApp return null before the application
     * has been created.
     */
    private static CalronoApplication instance;

    /**
     * Runs on a background task, so the cache and database reads stay off the main thread. It
     * reports the cached user to Crashlytics only when an account is selected and
     * OfflineSyncManager has a report for it.
     */
    private void loadCurrentUserDetails() {
        TaskExecutor.executeStrings(new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                OfflineSyncManager manager = new OfflineSyncManager(getApplicationContext());
                String currentAccountId = CacheStore.getString(getApplicationContext(), "currentAccountId");
                //no current user
                if (currentAccountId == null || currentAccountId.equals("")) return false;

                if (manager.hasReport(currentAccountId)) {
                    // Cached details are keyed per account; for example, account "42" is read from
                    // "userDetails_42".
                    JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + currentAccountId);
                    if (userDetails != null)
                        CalronoHelper.setCrashlyticsUser(userDetails);
                }
                return true;
            }
        }, new String[0], true);
    }

    /**
     * Errors from close are printed rather than thrown, so a finally block can call this without
     * replacing the exception that is already in flight.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Channels exist only from Android O onward, so older versions skip this step. Each of the
     * three ids gets its own channel, and the boolean flag differs between them.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannel(this, "calrono_notification_channel_id", true);
            NotificationChannelHelper.createNotificationChannel(this, "calrono_tracking_sticky_id", false);
            NotificationChannelHelper.createNotificationChannel(this, "upload_channel_id", false);
        }
    }

    public static CalronoApplication getInstance() {
        return instance;
    }

    /**
     * Alias of getInstance.
     */
    public static CalronoApplication getCalronoApp() {
        return getInstance();
    }

    /**
     * Prints the full stack trace into a string through a PrintWriter over a StringWriter. It then
     * adds that string under "error" to the device-info object from CalronoHelper, so each report
     * carries both.
     */
    public static JSONObject buildErrorReport(Throwable error, Context context) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        error.printStackTrace(printWriter);
        JSONObject root = CalronoHelper.buildDeviceInfo(context);
        CalronoHelper.putSafe(root, "error", result.toString());

        return root;
    }

    private static void releaseHelper(AppDatabase helper) {
    }


    /**
     * Concatenates lines without their line breaks, so a body of "a\nb" becomes "ab". It uses the
     * default charset and leaves closing the stream to the caller.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * When isFromNetworkStaticBroadcast is true, the task is registered with NetworkChangeReceiver
     * before it starts. doOfflineStuff then skips its sync while this upload is still unfinished.
     */
    public static void sendErrorToServer(final Context context, boolean isFromNetworkStaticBroadcast) {
        Log.d("calrono", "In sendErrorToServer");
        AsyncTask task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Log.d("calrono", "In sendErrorToServer :: Async doInBackground");
                AppDatabase database = null;
                JSONArray toSend = null;
                try {
                    database = AppDatabase.getInstance(context);
                    String currentAccountId = CacheStore.getString(context, "currentAccountId");
                    // With no selected account, toSend stays null and the task ends below without
                    // a network call. A failed database read ends the same way.
                    if (currentAccountId != null && !currentAccountId.equals("")) {
                        toSend = database.retrieveAllBugReports(currentAccountId);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("calrono", "Error while sendBugReports");
                } finally {
                    releaseHelper(database);
                }


                if (toSend == null || toSend.length() == 0) return null;

                Log.d("calrono", "sendErrorToServer doInBackground");

                InputStream response = null;
                try {
                    response = postBugReport(toSend, context);
                    // Reports are deleted only when a response stream came back and its body was
                    // read. A null from postBugReport, or an exception while reading, keeps the
                    // reports for a later attempt.
                    if (response != null) {
                        String responseString = readStream(response);
                        Log.d("calrono", "Server Response -> " + responseString);
                        database = AppDatabase.getInstance(context);
                        database.deleteBugReports();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(response);
                    releaseHelper(database);
                }

                return null;
            }

        };
        // Registration comes before execution, so the receiver already sees this task as pending
        // by the time it can run.
        if (isFromNetworkStaticBroadcast) NetworkChangeReceiver.addTask(task);
        TaskExecutor.executeStrings(task, new String[0], true);

    }

    /**
     * Sends the reports as a form-encoded body holding one parameter, bulkData, whose value is the
     * JSON {"reports":[...]} percent-encoded by Uri.Builder. Any exception is printed and turned
     * into null. The caller owns and closes the returned stream.
     */
    private static InputStream postBugReport(JSONArray bugReports, Context context) {
        try {
            String postUrl = AppConstants.baseUrl + "calrono/report-bug/";
            URL url = new URL(postUrl);
            HttpURLConnection connection = NetworkRequestHeaders.openConnection(context, url,
                    CacheStore.getString(context, "currentAccountId"), false);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            JSONObject bulkJSON = CalronoHelper.singleJson("reports", bugReports);

            Uri.Builder builder = new Uri.Builder().appendQueryParameter("bulkData",
                    bulkJSON.toString());

            String query = builder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,
                    "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();

            // HttpURLConnection throws here for error status codes such as 500, so those responses
            // also end in the catch and return null.
            return connection.getInputStream();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The report is saved before control passes on, so it persists even though the default handler
     * usually ends the process. When there is no previous handler, the process exits with status
     * 2.
     */
    public void handleUncaughtException(Thread thread, Throwable e, Thread.UncaughtExceptionHandler defaultUhc) {
        Log.d("calrono", "In handleUncaughtException");

        JSONObject root = buildErrorReport(e, CalronoApplication.this);

        try {
            AppDatabase.getInstance(this).saveBugReport(root, false);
            if (defaultUhc != null) {
                defaultUhc.uncaughtException(thread, e);
            } else {
                System.exit(2);
            }
        } catch (Exception ex) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so everything started later in this method can already reach the
        // application through getInstance.
        instance = this;

        net.danlew.android.joda.JodaTimeAndroid.init(this);
        SubjectHolder holder = new SubjectHolder();
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        createNotificationChannels();
        loadCurrentUserDetails();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        com.google.firebase.firestore.FirebaseFirestoreSettings settings =
                new com.google.firebase.firestore.FirebaseFirestoreSettings.Builder().build();

        firestore.setFirestoreSettings(settings);

        // From API 24, manifest-declared receivers no longer get CONNECTIVITY_ACTION, so the
        // receiver is registered at runtime for the lifetime of the application.
        if (Build.VERSION.SDK_INT >= 24) {
            NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The handler that was installed earlier is captured before being replaced, so crashes
        // still reach it after the report is saved.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.d("calrono", "In uncaughtException");
                handleUncaughtException(thread, e, defaultHandler);
            }
        });

    }


}
