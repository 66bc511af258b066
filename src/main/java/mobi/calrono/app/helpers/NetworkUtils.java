/*
 * Reads the active network from ConnectivityManager and reports it three ways: as a connected
 * flag, as a status sentence and as a network class label. Every check goes through activeNetwork,
 * so a missing manager or no active network counts as offline. The methods that give the same
 * result under other names all delegate to isNetworkAvailable or getNetworkStatus.
 */
package mobi.calrono.app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Connectivity checks on the active network.
 */
public class NetworkUtils {

    public static final String NOT_CONNECTED = "Not connected to Internet";

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager is treated like having no active network rather than throwing.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // An active network that is still connecting counts as not available.
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * "Wifi enabled", "Mobile data enabled", or NOT_CONNECTED when there is no connected network.
     */
    public static String getNetworkStatus(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) return NOT_CONNECTED;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "Wifi enabled";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "Mobile data enabled";
        // Any other connected type, such as ethernet, gets the generic text.
        return "Connected";
    }

    public static String getConnectivityStatus(Context context) {
        return getNetworkStatus(context);
    }

    public static String getConnectionStatus(Context context) {
        return getNetworkStatus(context);
    }

    /**
     * "WIFI", the mobile generation ("2G", "3G", "4G") or "" when unknown or offline.
     */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) return "";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        // Non-wifi networks are graded by subtype: the listed older codes give 2G, LTE gives 4G,
        // an unknown subtype gives the empty string, and every other subtype falls to 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "";
            default:
                return "3G";
        }
    }

    public static String getDeviceId(Context context) {
        // Reads the ANDROID_ID secure setting, a hexadecimal string that identifies the device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
