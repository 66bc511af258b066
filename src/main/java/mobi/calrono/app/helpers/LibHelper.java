package mobi.calrono.app.helpers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON helpers of the Kotlin screens.
 */
public class LibHelper extends CommonHelper {

    public static JSONObject prepareJsonObject(String text) {
        return parseJson(text);
    }

    public static JSONObject prepareJsonObj(String text) {
        return parseJson(text);
    }

    /**
     * Never null: null or invalid text gives an empty array.
     */
    public static JSONArray prepareJsonArray(String text) {
        JSONArray array = parseJsonArray(text);
        return array != null ? array : new JSONArray();
    }

    public static List<Object> asList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    /**
     * A copy of the array with the object added at the end; a null array gives a one-item array.
     */
    public static JSONArray addObjectToArray(JSONArray array, JSONObject object) {
        return array == null ? new JSONArray().put(object) : appendToArray(array, object);
    }

    /**
     * Keeps only the _id and version of each profile, as the server expects them back.
     */
    public static JSONArray buildAppVersionList(JSONArray versions) {
        if (versions == null || versions.length() == 0) return versions;
        JSONArray array = new JSONArray();
        for (int i = 0; i < versions.length(); i++) {
            JSONObject version = versions.optJSONObject(i);
            if (version == null) version = new JSONObject();
            JSONObject obj = new JSONObject();
            putSafe(obj, "_id", version.optString("_id"));
            putSafe(obj, "version", version.optString("version"));
            array.put(obj);
        }
        return array;
    }

    /**
     * The local name of a downloaded file, without its extension: urlToId of the url, the name the
     * screens that open the file look for.
     */
    public static String getFileNameFromUrl(String url) {
        return CalronoHelper.urlToId(url);
    }
}
