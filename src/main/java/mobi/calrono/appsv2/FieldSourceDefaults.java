/*
 * Static fallbacks that take a FieldSource but ignore it and return fixed answers: false from each
 * boolean check, and a new empty JSONArray for the field values.
 */
package mobi.calrono.appsv2;

import org.json.JSONArray;

public final class FieldSourceDefaults {

    public static boolean isValid(FieldSource fieldSource) {
        return false;
    }

    public static JSONArray emptyFieldValues(FieldSource fieldSource) {
        return new JSONArray();
    }

    public static boolean isDirty(FieldSource fieldSource) {
        return false;
    }

    public static boolean isFieldDisabled(FieldSource fieldSource, String fieldId){
        return false;
    }

}
