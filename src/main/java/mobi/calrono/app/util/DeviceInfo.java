package mobi.calrono.app.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.helpers.NetworkUtils;

/**
 * Device, SIM and network facts sent with sign-in requests.
 */
public class DeviceInfo {

    /**
     * The SIM's ISO country ("IN"), or "" without a SIM.
     */
    public static String getSimCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }

    /**
     * The dialling code of an ISO country ("IN" gives "+91"), or "" for an unknown country.
     */
    public static String getCountryCallingCode(String countryIso) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso.toUpperCase(Locale.US));
        return code == 0 ? "" : "+" + code;
    }

    /**
     * The SIM subscriber id when the app may read it; an empty array otherwise.
     */
    public static JSONArray getSubscriberIds(Context context) {
        JSONArray ids = new JSONArray();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getSubscriberId();
            if (id != null) ids.put(id);
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted, or not allowed for apps on this Android version
        }
        return ids;
    }

    public static JSONObject collectDeviceInfo(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AppHelper.buildJson("os", "android", "osVersion", Build.VERSION.SDK_INT,
                "device", Build.DEVICE, "deviceModel", Build.MODEL + " (" + Build.PRODUCT + ")",
                "appVersion", version);
    }

    public static JSONObject collectNetworkInfo(Context context) {
        return AppHelper.buildJson("networkStatus", NetworkUtils.getNetworkStatus(context),
                "networkClass", NetworkUtils.getNetworkClass(context),
                "device", Build.DEVICE, "deviceModel", Build.MODEL + " (" + Build.PRODUCT + ")",
                "online", NetworkUtils.isOnline(context) ? 1 : 0, "os", Build.VERSION.SDK_INT);
    }
}
