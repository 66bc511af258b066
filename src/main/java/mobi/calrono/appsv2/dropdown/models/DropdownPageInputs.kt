/*
 * Carries the dropdown field's JSON definition as page input.
 */
package mobi.calrono.appsv2.dropdown.models

import org.json.JSONObject

class DropdownPageInputs (var dropdownField : JSONObject)
