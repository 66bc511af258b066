/*
 * Static pass-throughs to FieldSourceDefaults: each method hands its arguments over unchanged and
 * returns that result. The last four methods reuse the first four's answers in order, so callers
 * of either name get identical values.
 */
package mobi.calrono.appsv2;

import org.json.JSONArray;

/**
 * FieldSourceDefaults under the name its callers use, by default answer and by the FieldSource
 * member that each answer serves.
 */
public final class FieldSourceUtils {

    public static boolean isDirty(FieldSource fieldSource) {
        return FieldSourceDefaults.isDirty(fieldSource);
    }

    public static boolean isValid(FieldSource fieldSource) {
        return FieldSourceDefaults.isValid(fieldSource);
    }

    public static JSONArray emptyFieldValues(FieldSource fieldSource) {
        return FieldSourceDefaults.emptyFieldValues(fieldSource);
    }

    public static boolean isFieldDisabled(FieldSource fieldSource, String fieldId) {
        return FieldSourceDefaults.isFieldDisabled(fieldSource, fieldId);
    }

    /**
     * Returns isDirty's answer for the same source.
     */
    public static boolean hasMoreFields(FieldSource fieldSource) {
        return FieldSourceDefaults.isDirty(fieldSource);
    }

    /**
     * Returns isValid's answer for the same source.
     */
    public static boolean isEmptyForm(FieldSource fieldSource) {
        return FieldSourceDefaults.isValid(fieldSource);
    }

    /**
     * Returns the emptyFieldValues array for the same source.
     */
    public static JSONArray getFieldList(FieldSource fieldSource) {
        return FieldSourceDefaults.emptyFieldValues(fieldSource);
    }

    /**
     * Returns isFieldDisabled's answer for the same field id.
     */
    public static boolean containsField(FieldSource fieldSource, String fieldId) {
        return FieldSourceDefaults.isFieldDisabled(fieldSource, fieldId);
    }
}
