/*
 * Copies values out of a record into a new JSON object. For each condition in the field set whose
 * fieldType is "field", it resolves that condition's value field against the source record with a
 * "field_copy" resolver. Results that are not blank are stored under a key derived from the field
 * definition. App-sourced dropdown fields produce dotted keys that follow their first display
 * field.
 */
package mobi.calrono.appsv2;

import java.util.List;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldCopier {
    private String buildFieldKey(JSONObject field) {
        try {
            String key = "";
            // For example, a "dd" field from "app" with _id "a", whose first display field has _id
            // "b", yields "a.b". Recursion continues while the display fields are themselves app
            // dropdowns. Any exception, such as a missing display_fields array, is printed and
            // yields "".
            if (field.optString("type").equals("dd") && field.optString("source").equals("app")) {
                key = field.optString("_id") + "." + buildFieldKey(field.optJSONArray("display_fields").optJSONObject(0));
            } else {
                key = field.optString("_id");
            }
            return key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public JSONObject copyFields(JSONObject sourceFieldSet, JSONObject sourceVarFields, List<Object> droppedFields) {
        JSONObject output = new JSONObject();
        JSONArray conditions = sourceFieldSet.optJSONArray("conditions");
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("field_copy", droppedFields);
        if (conditions != null) {
            for (int i = 0; i < conditions.length(); i++) {
                String fromType = conditions.optJSONObject(i).optString("fieldType");
                if (fromType.equals("field")) {
                    JSONObject sourceField = conditions.optJSONObject(i).optJSONObject("value");
                    Object resolvedValue = resolver.getFieldValue(sourceField, sourceVarFields);
                    // Null values and values whose text trims to "" are skipped, so the key is
                    // left out rather than stored empty.
                    if (resolvedValue != null && !resolvedValue.toString().trim().equals("")) {
                        CalronoHelper.putSafe(output, buildFieldKey(sourceField), resolver.getFieldValue(sourceField, sourceVarFields));
                    }
                }
            }
        }

        return output;
    }
}
