/*
 * Holds four nullable Field values that Gson reads from the JSON keys "0", "1", "2" and "3".
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

data class FieldsProfile(
    @SerializedName("0")
    var `__0`: Field?,
    @SerializedName("1")
    var `__1`: Field?,
    @SerializedName("2")
    var `__2`: Field?,
    @SerializedName("3")
    var `__3`: Field?
)
