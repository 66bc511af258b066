/*
 * Turns a JSON array of objects into a parallel JSON array of their "_id" strings, so
 * [{"_id":"a"},{"_id":"b"}] becomes ["a","b"].
 */
package mobi.calrono.app.converters;

import org.json.JSONArray;

public class IdListConverter extends IdentityResolver {
    @Override
    public Object resolve(Object object) {
        JSONArray original = (JSONArray) object;
        int length = original.length();
        JSONArray ids = new JSONArray();
        for (int i = 0; i < length; i++) {
            ids.put(original.optJSONObject(i).optString("_id"));
        }
        return ids;
    }
}
