/*
 * Builds a ResourceResult from a Gson tree by turning the element into JSON text and parsing it
 * again as an org.json JSONObject. Scalar fields are read with org.json's opt getters, which fall
 * back to defaults for missing keys. Slots are read one object at a time with a plain Gson
 * instance. The parsed JSONObject is passed into the result as well.
 */
package mobi.calrono.app.resourcemanagement.ui.model

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import org.json.JSONArray
import org.json.JSONObject

class ResourceResultGsonAdapter : JsonDeserializer<ResourceItemResponse.ResourceResult> {

    /**
     * A missing or empty array yields an empty list, so ResourceResult.slots is never null from
     * this path.
     */
    private fun parseSlots(array: JSONArray?): List<ResourceItemResponse.ResourceResult.Slot> {
        val tSlots: MutableList<ResourceItemResponse.ResourceResult.Slot> = mutableListOf()
        // A plain Gson is used here, so Slot goes through reflection and is not routed back
        // through this adapter.
        val gson = Gson()
        if (array != null && array.length() > 0) {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i).toString()
                tSlots.add(gson.fromJson(obj, ResourceItemResponse.ResourceResult.Slot::class.java))
            }
        }
        return tSlots
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ResourceItemResponse.ResourceResult {

        // The round trip through text is what lets org.json's opt getters and the kept JSONObject
        // be used on Gson input.
        val rankString = json?.asJsonObject?.toString() ?: ""
        val jsonObject = JSONObject(rankString)

        val coverPic = jsonObject.optString("cover_pic")
        // optBoolean gives false and optInt gives 0 for missing keys, so deactivate and template
        // are never null when built here.
        val deactivate = jsonObject.optBoolean("deactivate")
        val employeeId = jsonObject.optString("employee_id")
        val id = jsonObject.optString("_id")
        val picColor = jsonObject.optString("pic_color")
        val name = jsonObject.optString("name")
        val sequence = jsonObject.optString("sequence")

        val slots = parseSlots(jsonObject.optJSONArray("slots"))
        val template = jsonObject.optInt("template")
        val type = jsonObject.optString("type")

        // The whole object is kept as jsonObject, so keys not mapped here stay reachable.
        return ResourceItemResponse.ResourceResult(
            coverPic,
            deactivate,
            employeeId,
            id,
            picColor,
            name,
            sequence,
            slots,
            template,
            type,
            jsonObject
        )

    }
}
