/*
 * Gson deserializer that returns a JSON object as its compact JSON text, and any other element as
 * Gson's string form of it.
 */
package mobi.calrono.app.resourcemanagement.ui.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class AnyToStringGsonAdapter : JsonDeserializer<String> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): String {
        return if (json != null && json.isJsonObject) {
            json.asJsonObject.toString()
        } else {
            json?.asString ?: ""
        }
    }
}
