/*
 * Holds a dropdown options response: the option objects, a success flag and error text.
 */
package mobi.calrono.appsv2.dropdown.models

import com.google.gson.JsonObject

data class ApiDropdownResponse(
        var options: ArrayList<JsonObject>,
        var success: Boolean,
        var error: String)
