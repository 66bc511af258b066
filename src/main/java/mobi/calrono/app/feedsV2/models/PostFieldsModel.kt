/*
 * Post field descriptor where Gson maps the JSON key _id onto id, which defaults to an empty
 * string.
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

data class PostFieldsModel(
    @SerializedName("_id")
    var id: String = "",
    var name: String? = null,
    var type: String? = null
)
