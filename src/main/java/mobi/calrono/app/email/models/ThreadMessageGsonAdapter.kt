/*
 * Converts a JSON date string into epoch milliseconds for Gson. It yields null for missing,
 * JSON-null or unparseable values.
 */
package mobi.calrono.app.email.models

import android.util.Log
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class ThreadMessageGsonAdapter : JsonDeserializer<Long?> {
    override fun deserialize(json: JsonElement?, type: Type?, context: JsonDeserializationContext?): Long? {
        json?.let {
            if (!it.isJsonNull) {
                // Day comes before month, and hours use the 24-hour clock. A new formatter is
                // built on each call, so no instance is shared across calls.
                val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
                try {
                    // Parsing is lenient by default, so out-of-range fields roll over rather than
                    // fail; month 13 becomes January of the next year.
                    val time = sdf.parse(it.asString).time
                    Log.v("--logdate--", time.toString() + "   " + sdf.format(sdf.parse(it.asString)))
                    return time
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        }
        // Reached for null input, JSON null, or after a caught ParseException.
        return null
    }
}
