/*
 * Builds DashboardResponse.Result by hand from the reply's result object, turning its data array
 * back into JSON text.
 */
package mobi.calrono.app.misdashboard

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class ResultGsonAdapter : JsonDeserializer<DashboardResponse.Result> {

    override fun deserialize(

        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): DashboardResponse.Result {

        // A null or non-object element throws here, which makes Gson fail the whole parse.
        val jsonObject = json!!.asJsonObject

        // The id comes from "app_id" or "_id" depending on the "_id" element
        val id_ = if (jsonObject.get("_id").isJsonNull) jsonObject.get("app_id")
            .asString else jsonObject.get("_id")
            .asString
        // Keeps data as raw JSON text, so [{"a":1}] stays that string; a missing "data" key or a
        // non-array value throws.
        val data = jsonObject.get("data").asJsonArray.toString()

        val result = DashboardResponse.Result(data, id_)

        return result

    }
}
