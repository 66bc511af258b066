package mobi.calrono.app.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.NetworkUtils;

/**
 * Registered for connectivity changes by a screen: while the device is offline it shows a
 * snackbar in the screen's root layout, and when the connection returns it hides it and runs
 * onReconnect (when given).
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private final Activity activity;
    private final int rootLayoutId;
    private final Runnable onReconnect;
    private Snackbar offlineBar;

    public NetworkStateReceiver(Activity activity, int rootLayoutId, Runnable onReconnect) {
        this.activity = activity;
        this.rootLayoutId = rootLayoutId;
        this.onReconnect = onReconnect;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            if (offlineBar != null) {
                offlineBar.dismiss();
                offlineBar = null;
                if (onReconnect != null) onReconnect.run();
            }
        } else if (offlineBar == null) {
            View root = activity.findViewById(rootLayoutId);
            if (root == null) return;
            offlineBar = Snackbar.make(root, R.string.no_network_available, Snackbar.LENGTH_INDEFINITE);
            offlineBar.show();
        }
    }
}
