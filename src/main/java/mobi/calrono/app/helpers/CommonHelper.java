package mobi.calrono.app.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * JSON, text, date and account helpers shared by the notifications, tracking and claims code.
 */
public class CommonHelper extends AppHelper {

    public static SpannableStringBuilder appendBold(SpannableStringBuilder builder, String text) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * A new array with the object first; a null array gives a one-item array.
     */
    public static JSONArray prependToArray(JSONArray array, JSONObject object) {
        JSONArray result = new JSONArray();
        result.put(object);
        for (int i = 0; array != null && i < array.length(); i++) {
            result.put(array.opt(i));
        }
        return result;
    }

    /**
     * A new array with the object inserted before index position (the entry there is kept).
     */
    public static JSONArray replaceAt(JSONArray array, JSONObject object, int position) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i == position) result.put(object);
            result.put(array.opt(i));
        }
        return result;
    }

    /**
     * Removes the given positions from the list, highest first, and empties the index list.
     */
    public static void removeIndices(List<Integer> indices, List<JSONObject> list) {
        if (indices == null) return;
        Collections.sort(indices);
        while (!indices.isEmpty()) {
            list.remove((int) indices.remove(indices.size() - 1));
        }
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The signed-in user's id in the account (the current account when accountId is empty).
     */
    public static String getUserId(Context context, String accountId) {
        if (accountId == null || accountId.isEmpty()) {
            accountId = CacheStore.getString(context, "currentAccountId");
        }
        JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + accountId);
        return userDetails != null ? userDetails.optString("userid", null) : null;
    }

    public static JSONObject buildAccountJson(Context context, String accountId) {
        return buildJson("accountId", accountId, "userId", getUserId(context, accountId));
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
