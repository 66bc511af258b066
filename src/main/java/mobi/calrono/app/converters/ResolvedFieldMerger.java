/*
 * Rewrites user-entered JSON in place, replacing each value whose key is described in fieldsMap
 * with the output of the resolver that ResolverFactory picks for that field's type. Keys that
 * fieldsMap does not describe are left untouched. Repeating and travelReimbursement values are
 * arrays of row objects, and composite values are nested objects; the method recurses into these
 * rather than resolving them.
 */
package mobi.calrono.app.converters;

import java.util.Iterator;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResolvedFieldMerger {


    public static void applyResolvers(JSONObject userEnteredData, JSONObject fieldsMap) {
        Iterator<String> userDataIt = userEnteredData.keys();
        while(userDataIt.hasNext()) {
            String key = userDataIt.next();

            JSONObject field = fieldsMap.optJSONObject(key);
            if(field == null) continue;
            Object value = userEnteredData.opt(key);

            String fieldType = field.optString("type");

            // Rows and composite objects are recursed into with the same fieldsMap, so keys inside
            // them are looked up in the same flat map as top-level keys. The container value
            // itself is never passed to a resolver.
            if("repeating".equals(fieldType) || "travelReimbursement".equals(fieldType)) {
                JSONArray repeatedValue = (JSONArray) value;
                int repeatCount = repeatedValue.length();
                for(int i=0; i<repeatCount; i++) {
                    JSONObject row = repeatedValue.optJSONObject(i);

                    applyResolvers(row, fieldsMap);
                }

            } else if ("composite".equals(fieldType)) {
                JSONObject compositeValue = (JSONObject) value;
                applyResolvers(compositeValue, fieldsMap);
            } else {
                // Every other described field, including one of an unknown type, is replaced by
                // its resolver's output; the identity resolver simply writes the same value back.
                ValueResolver resolver = ResolverFactory.getResolver(fieldType, field);
                Object resolvedField = resolver.resolve(value);
                CalronoHelper.putSafe(userEnteredData, key, resolvedField);
            }

        }
    }

}
