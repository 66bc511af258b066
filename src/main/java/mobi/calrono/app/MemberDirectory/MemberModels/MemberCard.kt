/*
 * Gson model of one card; the JSON _id key fills id, and value is an integer.
 */
package mobi.calrono.app.MemberDirectory.MemberModels

import com.google.gson.annotations.SerializedName

data class MemberCard(
        @SerializedName("_id")
        var id: String,
        var name: String,
        var type: String,
        var background_color: String,
        var value: Int
)
