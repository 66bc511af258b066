/*
 * Routes the app at launch and then closes this screen. onCreate logs the start and clears the app
 * sync flag when a connection is reported. It then starts a background check for whether the
 * cached current account has an offline report. Back on the main thread, the result picks one of
 * three screens: the compulsory update screen, the login screen or the landing screen.
 * Notification extras from the launching intent go only to the landing screen. The sync flag is
 * handled before the session task starts, so it is already settled when any of those screens
 * opens.
 */
package mobi.calrono.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.CalronoLoginActivity;
import mobi.calrono.appsv2.CalronoAppUpdateInfoActivity;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("example", "*********** " + CalronoApplication.getInstance().getString(R.string.app_name) + " APPLICATION START ************");
		Log.w("example", CalronoApplication.getInstance().getString(R.string.app_name) + " Started!!");

		CalronoHelper.logNotificationStatus(this);
		checkInternetAndUpdate();
		checkSessionAndRoute();

	}

	/**
	 * The background half reads the cached account id and asks OfflineSyncManager whether a report
	 * exists for it. The main-thread half turns that boolean into a route. All three branches fall
	 * through to finish(), so only the chosen screen remains.
	 */
	private void checkSessionAndRoute() {

		AsyncTask<String, Void, Boolean> checkUserSession = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {

				OfflineSyncManager offlineSyncManager = new OfflineSyncManager(StartActivity.this);
				String accountId = CacheStore.getString(StartActivity.this, "currentAccountId");
				// A missing or empty account id counts as no user without touching the offline
				// store. This leads to the login screen unless an update is required.
				if (accountId == null || accountId.equals("")) return false;
				return offlineSyncManager.hasReport(accountId);

			}

			@Override
			protected void onPostExecute(Boolean isUserPresent) {
				Log.w("example", "User Present ->" + isUserPresent);
				// app update version check
				if (CalronoHelper.isAppUpdateAvailable(getApplicationContext())) {
					Intent intent = new Intent(StartActivity.this, CalronoAppUpdateInfoActivity.class);
					intent.putExtra("app_update_compulsory", true);
					intent.putExtra("app_update_available", false);
					StartActivity.this.startActivity(intent);
				} else if (!isUserPresent) {
					Intent intent = new Intent(StartActivity.this, CalronoLoginActivity.class);
					StartActivity.this.startActivityForResult(intent, 1);
				} else {
					// The account id is read from the cache again here on the main thread rather
					// than passed out of doInBackground. The JSON built from it travels to the
					// landing screen as a string extra.
					JSONObject accountDetailsDto = CalronoHelper.buildAccountJson(getApplicationContext(), CacheStore.getString(StartActivity.this, "currentAccountId"));
					Intent intent = new Intent(StartActivity.this, CalronoLandingFragmentActivity.class);
					intent.putExtra("accountDetailsDto", accountDetailsDto.toString());
					intent.putExtra("calronoLandingPage", true);
					addNotificationExtras(intent);
					StartActivity.this.startActivityForResult(intent, 1);
				}
				// Finishing on every branch removes this launcher screen from the back stack, so
				// pressing back does not return to it.
				StartActivity.this.finish();

			}
		};

		// doInBackground never reads its params, so an empty String array is enough.
		TaskExecutor.executeStrings(checkUserSession, new String[0], true);


	}

	/**
	 * Copies the notification type and the fromNoty marker only when the launching intent's extras
	 * have fromNoty set to true. A null intent or null extras leaves the target intent unchanged.
	 * The "type" extra must hold a PushNotyType or null, or the cast throws ClassCastException.
	 */
	private void addNotificationExtras(Intent intent) {
		Intent onStartIntent = this.getIntent();

		if (onStartIntent == null) return;
		Bundle extras = onStartIntent.getExtras();
		if (extras == null) return;
		if (extras.getBoolean("fromNoty")) {
			intent.putExtra("type", (PushNotyType) (extras.get("type")));
			intent.putExtra("fromNoty", true);
		}

	}

	/**
	 * Only the exact status text "Not connected to Internet" counts as offline. Any other status
	 * string clears the sync flag, and offline the flag is left as it was.
	 */
	private void checkInternetAndUpdate() {

		if (!NetworkUtils.getConnectivityStatus(this).equals("Not connected to Internet")) {
			CalronoHelper.setAppSyncFlag(this, false);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
