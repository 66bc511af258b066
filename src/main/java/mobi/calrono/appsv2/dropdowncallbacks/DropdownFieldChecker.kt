/*
 * Classifies a dropdown field's JSON by its "type" and "source" strings. Each companion check is a
 * standalone predicate with no state, and a missing key reads as an empty string, so it matches
 * nothing.
 */
package mobi.calrono.appsv2.dropdowncallbacks

import org.json.JSONObject

class DropdownFieldChecker {

    companion object matcher {

        fun isAppDropdown(field: JSONObject): Boolean {
            return (field.optString("type") == "dd" && field.optString("source") == "app")
        }

        fun isAppMultiSelect(field: JSONObject): Boolean {
            return field.optString("type") == "multiSelect" && field.optString("source") == "app"
        }

        /**
         * A system field also needs a display_fields array to match here.
         */
        fun isSystemDropdownWithFields(field: JSONObject): Boolean {
            return field.optString("type") == "dd" && field.optString("source") == "system" && field.optJSONArray(
                "display_fields"
            ) != null
        }

        fun isSystemMultiSelectWithFields(field: JSONObject): Boolean {
            return field.optString("type") == "multiSelect" && field.optString("source") == "system" && field.optJSONArray(
                "display_fields"
            ) != null
        }
    }
}
