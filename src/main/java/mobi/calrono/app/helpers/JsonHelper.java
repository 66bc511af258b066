package mobi.calrono.app.helpers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * org.json helpers that log instead of throwing.
 */
public class JsonHelper {

    /**
     * A null value removes the key, as org.json does.
     */
    public static void putSafe(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never null: null or invalid text gives an empty object.
     */
    public static JSONObject parseJson(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Null when the text is not a JSON array.
     */
    public static JSONArray parseJsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }
}
