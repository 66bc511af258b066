package mobi.calrono.app.systemapps.attendance.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.util.NetworkStateReceiver;
import mobi.calrono.appsv2.theme.BaseTheme;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

/**
 * Base of the attendance screens: the theme and fonts they style their views with, the toolbar
 * styling, and a connectivity callback.
 */
public abstract class AttendanceBaseActivity extends BaseActivity {

    public BaseTheme themeColors;
    public FontProvider fonts;
    public NetworkStateReceiver networkStateReceiver;

    // Reports each connectivity change to onConnectivityChanged
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged(NetworkUtils.isNetworkAvailable(context));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fonts = FontProvider.getInstance(getApplicationContext());
    }

    @Override
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * The attendance screens are white with dark status bar icons; subclasses then set their
     * themeColors and contentHelper.
     */
    public void applyTheme() {
        applyStatusBarStyle(ContextCompat.getColor(this, R.color.pure_white));
    }

    // Needs themeColors and contentHelper
    public void styleToolbar() {
        getToolbar().setTitleTextColor(themeColors.primaryTextColor);
        getToolbar().setSubtitleTextColor(themeColors.secondaryTextColor);
    }

    protected void onConnectivityChanged(boolean connected) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkReceiver);
    }
}
