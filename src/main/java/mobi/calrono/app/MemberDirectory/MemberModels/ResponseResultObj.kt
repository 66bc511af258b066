/*
 * Gson model of a response section whose results stay an untyped JsonElement, with _id mapped to
 * id.
 */
package mobi.calrono.app.MemberDirectory.MemberModels

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ResponseResultObj(
        @SerializedName("_id")
        var id: String,
        var name: String,
        var order: Int,
        var results: JsonElement,
        var type: String
)
