package mobi.calrono.app.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * JSON and view helpers of the feeds, projects and workflow screens.
 */
public class AppHelper extends JsonHelper {

    /**
     * Takes key and value pairs: ("a", 1, "b", "x") gives {"a":1,"b":"x"}.
     */
    public static JSONObject buildJson(Object... params) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < params.length; i += 2) {
            putSafe(json, (String) params[i], params[i + 1]);
        }
        return json;
    }

    public static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static void put(JSONObject jsonObject, String key, Object value) {
        putSafe(jsonObject, key, value);
    }

    /**
     * Never null: null or invalid text gives an empty object.
     */
    public static JSONObject toJsonObject(String text) {
        return parseJson(text);
    }

    /**
     * Null when the text is not a JSON array.
     */
    public static JSONArray toJsonArray(String text) {
        return parseJsonArray(text);
    }

    /**
     * A copy of the array with the object added at the end.
     */
    public static JSONArray appendToArray(JSONArray array, JSONObject object) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) result.put(array.opt(i));
        return result.put(object);
    }

    /**
     * A copy of the array without the entries at the given positions.
     */
    public static JSONArray removeIndices(List<Integer> indices, JSONArray array) {
        if (indices == null || indices.isEmpty()) return array;
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (!indices.contains(i)) result.put(array.opt(i));
        }
        return result;
    }

    public static String formatDate(String dateString, String sourceFormat, String targetFormat) {
        return reformatDateStr(dateString, sourceFormat, targetFormat);
    }

    /**
     * Null when the text is null, blank or does not match the source format.
     */
    public static String reformatDateStr(String dateString, String sourceFormat, String targetFormat) {
        if (dateString == null || dateString.trim().isEmpty()) return null;
        try {
            Date date = new SimpleDateFormat(sourceFormat, Locale.US).parse(dateString.trim());
            return new SimpleDateFormat(targetFormat, Locale.US).format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isTokenInvalid(JSONObject response) {
        return response != null && (response.optBoolean("token_invalid") || response.optBoolean("token_expired"));
    }

    /**
     * A stable id for a file url (host and path), usable as a key or file name.
     */
    public static String urlToId(String url) {
        try {
            URL u = new URL(url);
            return UUID.nameUUIDFromBytes((u.getHost() + u.getPath()).getBytes()).toString().replace("-", "_");
        } catch (Exception e) {
            return UUID.nameUUIDFromBytes(String.valueOf(url).getBytes()).toString().replace("-", "_");
        }
    }

    /**
     * A confirmation dialog; a button is added only when its text and listener are both given.
     */
    public static AlertDialog buildDialog(Context context, int title, int positiveText, int negativeText,
                                          DialogInterface.OnClickListener positiveListener,
                                          DialogInterface.OnClickListener negativeListener, boolean cancellable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (positiveText != 0 && positiveListener != null) builder.setPositiveButton(positiveText, positiveListener);
        if (negativeText != 0 && negativeListener != null) builder.setNegativeButton(negativeText, negativeListener);
        builder.setCancelable(cancellable);
        return builder.create();
    }

    public static int dpToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Shows a disabled field's hint text, when the field has one switched on.
     */
    public static void showHint(JSONObject field, Context context) {
        JSONObject hint = field.optJSONObject("hintText");
        if (field.optBoolean("disabled", false) && hint != null && hint.optBoolean("enabled")) {
            Toast.makeText(context, hint.optString("value"), Toast.LENGTH_SHORT).show();
        }
    }
}
