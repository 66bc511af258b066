/*
 * Converts raw strings into the value type a page field expects and stores them on the page JSON
 * under the field's _id, so a page collects its field values by id.
 */
package mobi.calrono.appsv2.qrScanner

import mobi.calrono.app.helpers.LibHelper

import org.json.JSONArray
import org.json.JSONObject

class PageFieldHelper {
    companion object {

        /**
         * For multiSelect fields an existing array is extended rather than replaced: with [{a}]
         * stored and newVal [{b},{c}], the page ends with [{a},{b},{c}]. A newVal that is not an
         * array is then dropped. Other types overwrite.
         */
        fun updateFieldValue(currentPage: JSONObject, field: JSONObject, newVal: Any){
            if(field.optString("type") == "multiSelect"){
                val totalArr = currentPage.optJSONArray(field.optString("_id"))
                if(totalArr == null){
                    LibHelper.putSafe(currentPage, field.optString("_id"), newVal)
                } else {
                    if(newVal is JSONArray){
                        for (i in 0 until newVal.length()){
                            totalArr.put(newVal.optJSONObject(i))
                        }
                    }
                }

            } else {
                LibHelper.putSafe(currentPage, field.optString("_id"), newVal)
            }

        }


        /**
         * dd values become a JSON object, multiSelect values a JSON array, and any other type
         * keeps the raw string.
         */
        fun parseFieldValue(value: String, field: JSONObject): Any {
            return when {
                field.optString("type") == "dd" -> {
                    LibHelper.prepareJsonObject(value)
                }
                field.optString("type") == "multiSelect" -> {
                    LibHelper.prepareJsonArray(value)
                }
                else -> value
            }
        }
    }
}
