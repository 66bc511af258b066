/*
 * Base for the app's screens. On creation it loads the current account details, either from a JSON
 * string passed in the launching intent or, failing that, from the account id held in the cache.
 * It also blocks rooted devices with a dialog that closes the screen. While the screen is resumed
 * it listens for connectivity broadcasts and shows a snackbar when the online state changes. That
 * state is kept in a static field, so every screen built on this class shares it. Helpers set
 * status and navigation bar styling and read account and user ids from the loaded details.
 */
package mobi.calrono.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.internal.common.CommonUtils;

import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.appsv2.ToolbarStyler;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {
    public JSONObject accountDetails;
    public ToolbarStyler contentHelper;

    /**
     * Last online state seen by any screen. It is null until the first connectivity broadcast,
     * which is why that first reading only triggers a message when offline.
     */
    private static Boolean lastOnline = null;
    IntentFilter connectivityFilter;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                    boolean isOnline = NetworkUtils.isNetworkAvailable(getApplicationContext());

                    // Snackbar rules, traced: a first broadcast that is online (null, true) shows
                    // nothing, and a first broadcast that is offline (null, false) shows the
                    // no-network message. Later, true then false or false then true shows the
                    // matching message, while a repeat of the same state stays silent.
                    if ((lastOnline == null && !isOnline) || (lastOnline != null && lastOnline != isOnline)) {
                        Snackbar snackbar = Snackbar
                            .make(getWindow().getDecorView().findViewById(android.R.id.content),
                                getString(isOnline ? R.string.network_available : R.string.no_network_available),
                                Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }

                    // Stored on every broadcast, even when no message was shown, so the next
                    // comparison is against the latest reading.
                    lastOnline = isOnline;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public abstract String getScreenName();

    public void setStatusColor(int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyStatusBarStyle(int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(color);
                // The navigation bar gets the same fixed color whatever the argument is; only the
                // status bar follows it.
                window.setNavigationBarColor(Color.parseColor("#112444"));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setSystemUiVisibility replaces the whole flag set, so any other system UI flags
                // set earlier on the decor view are cleared and only the light status bar flag
                // remains.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void putAccountIds(String accountId, String userId) {
        CalronoHelper.putSafe(accountDetails, "accountId", accountId);
        CalronoHelper.putSafe(accountDetails, "userId", userId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getScreenName();
        super.onCreate(savedInstanceState);

        // The filter is built here but only registered in onResume.
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        Intent i = getIntent();
        String dto = i.getStringExtra("accountDetailsDto");

        // An empty extra is treated like a missing one, falling back to the account id cached
        // under currentAccountId.
        if(dto != null && !dto.isEmpty()) {
            accountDetails = CalronoHelper.parseJson(dto);
        } else {
            accountDetails = CalronoHelper.buildAccountJson(this, CacheStore.getString(this, "currentAccountId"));
        }

        // The dialog cannot be dismissed and both of its exits finish the activity, so on a rooted
        // device every screen built on this class closes itself.
        if(CommonUtils.isRooted()) {
            showRootedDeviceError();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so broadcasts are only received while the
        // screen is in the foreground.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    private void finishOnCancel(DialogInterface dialog) {
        finish();
    }

    private void finishOnConfirm(DialogInterface dialog, int which) {
        finish();
    }

    public void showRootedDeviceError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.rooted_device_error_title));

        builder.setMessage(getString(R.string.rooted_device_error_message))
            .setOnCancelListener(this::finishOnCancel)
            .setPositiveButton(R.string.ok, this::finishOnConfirm);

        builder.setCancelable(false);
        builder.create().show();
    }

    public void applyLightStatusBar(int backgroundColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the value 1 sets the light status bar flag. Any other value leaves the window
            // untouched, as do releases before M.
            switch (backgroundColor) {
                case 1:
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    break;
            }
        }
    }


    public String getAccountId() {
        if(accountDetails != null) {
            // optString yields an empty string when the key is absent; null is returned only when
            // no details were loaded.
            return accountDetails.optString("accountId");
        } else {
            return null;
        }
    }

    public ToolbarStyler getContentHelper() {
        return contentHelper;
    }

    public Toolbar getToolbar() {
        // contentHelper is a public field this class never assigns, so callers must set it before
        // calling this.
        return contentHelper.getToolbar();
    }

    public String getUserId() {
        if(accountDetails != null) {
            return accountDetails.optString("userId");
        } else {
            return null;
        }
    }
}
