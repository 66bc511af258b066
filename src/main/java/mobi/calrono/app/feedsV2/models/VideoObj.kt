/*
 * Holds one video's metadata as Gson deserializes it: `actual_filename` and `_id` come from those
 * JSON keys through @SerializedName, and every other field takes the JSON key that matches its
 * property name.
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

data class VideoObj(
    @SerializedName("actual_filename")
    var actualFilename: String? = null,
    var fileUuid :String? = null,
    @SerializedName("_id")
    var id: String = "",
    var filename: String? = null,
    var filepath: String? = null,
    var thumbnail: String? = null,
    var lastPlayPos: Long? = null

)
