/*
 * Wraps a list of org.json option objects for dropdown use.
 */
package mobi.calrono.appsv2.dropdown.models

import org.json.JSONObject

data class DropdownOption(var dropdownOptions: ArrayList<JSONObject>)
