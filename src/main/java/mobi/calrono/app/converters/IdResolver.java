/*
 * Resolves a JSON object value to its "_id" string, empty when absent.
 */
package mobi.calrono.app.converters;

import org.json.JSONObject;

public class IdResolver extends IdentityResolver {
    @Override
    public Object resolve(Object value) {
        return ((JSONObject)value).optString("_id");
    }
}
