/*
 * Adds a time zone header and headers describing the active network to outgoing requests, for both
 * HttpURLConnection and OkHttp's Request.Builder, and opens HttpURLConnections already set up with
 * these headers. On Wi-Fi the name is the Base64 SSID. On mobile data the network header gives the
 * generation (2G, 3G or 4G) and the name is the network's extra info. Any other active network, or
 * none, adds only the time zone.
 */
package mobi.calrono.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;

import okhttp3.Request;

public class NetworkRequestHeaders {
    /**
     * Both addNetworkHeaders overloads apply the same rules, so a change to one must be matched in
     * the other.
     */
    static void addNetworkHeaders(Context context, HttpURLConnection conn) {
        conn.setRequestProperty("timezone", FeedViewUtils.getTimeZoneId());
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            // getActiveNetworkInfo returns null with no active network, and then only the time
            // zone header is sent.
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            if (mWifi != null)
                if (mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
                    conn.setRequestProperty("NETWORK", "WIFI");
                    String networkName = getWifiNetworkNameBase64(context, mWifi);
                    conn.setRequestProperty("NETWORKNAME", networkName != null ? networkName : "");
                } else if (mWifi.getType() == ConnectivityManager.TYPE_MOBILE) {
                    conn.setRequestProperty("NETWORK", getNetworkGeneration(mWifi.getSubtype()));
                    // Missing extra info is sent as an empty header rather than left out.
                    conn.setRequestProperty("NETWORKNAME", mWifi.getExtraInfo() != null ? mWifi.getExtraInfo() : "");
                } else if (mWifi.getType() == ConnectivityManager.TYPE_ETHERNET) {

                }
        }
    }

    public static void addNetworkHeaders(Context context, Request.Builder aBuilder) {
        aBuilder.addHeader("timezone", FeedViewUtils.getTimeZoneId());
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            if (mWifi != null)
                if (mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
                    aBuilder.addHeader("NETWORK", "WIFI");
                    String networkName = getWifiNetworkNameBase64(context, mWifi);
                    aBuilder.addHeader("NETWORKNAME", networkName != null ? networkName : "");
                } else if (mWifi.getType() == ConnectivityManager.TYPE_MOBILE) {
                    aBuilder.addHeader("NETWORK", getNetworkGeneration(mWifi.getSubtype()));
                    aBuilder.addHeader("NETWORKNAME", mWifi.getExtraInfo() != null ? mWifi.getExtraInfo() : "");
                } else if (mWifi.getType() == ConnectivityManager.TYPE_ETHERNET) {

                }
        }
    }

    /**
     * Returns whatever connection was made before any IOException, so it is null when opening
     * fails. Both timeouts are 200,000 ms (200 s). With doOutput on, HttpURLConnection turns a GET
     * into POST once the caller writes a body.
     */
    public static HttpURLConnection openConnection(Context ctx, URL url, String account_id, boolean skipTokenCheck) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(200000);
            conn.setConnectTimeout(200000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // skipTokenCheck sends only the common headers, without the account's auth headers.
            if (!skipTokenCheck)
                CalronoHelper.setAuthHeadersForAccount(conn, ctx, account_id);
            else
                CalronoHelper.setCommonHeaders(conn, ctx);
            NetworkRequestHeaders.addNetworkHeaders(ctx, conn);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * Takes the SSID from WifiInfo, or the network's extra info when WifiInfo is null, and
     * Base64-encodes it with NO_WRAP so the header stays on one line. If any step throws, the raw
     * extra info goes back unencoded. That value may be null, and callers then send an empty
     * string.
     */
    private static String getWifiNetworkNameBase64(Context context, NetworkInfo networkInfo) {
        String networkName;
        try {
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            networkName = wifiInfo == null ? networkInfo.getExtraInfo() : wifiInfo.getSSID();
            return Base64.encodeToString(networkName.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            networkName = networkInfo.getExtraInfo();
            return networkName;
        }
    }

    /**
     * Groups telephony subtypes by generation; for example HSPAP gives "3G" and LTE gives "4G".
     * Any subtype not listed gives an empty string.
     */
    private static String getNetworkGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "";
        }
    }

}
