/*
 * One row of the dropdown list: up to three display texts, selection state, the raw option JSON
 * and an id that must be set before it is read.
 */
package mobi.calrono.appsv2.dropdown.models

import com.google.gson.JsonObject

class DropdownListItem {
    var image: String? = null
    var color: String? = null
    var name: String? = null
    var displayItem1: String? = null
    var displayItem2: String? = null
    var displayItem3: String? = null
    var selected:Boolean = false;
    var pagination: String? = null
    var value: JsonObject? = null
    lateinit var id: String
}
