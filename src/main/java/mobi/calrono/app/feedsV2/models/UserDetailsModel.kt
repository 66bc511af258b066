package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

/**
 * A member on the My Day new-members card. following stays null until known; testEntered keeps
 * the wish typed for this member but not yet sent.
 */
data class UserDetailsModel(
    var _id: String = "",
    var name: String? = null,
    var designations: String? = null,
    var profile_pic_thumbnail: String? = null,
    var pic_color: String? = null,
    var message: String? = null,
    var mobile: String? = null,
    @SerializedName("dialing_code")
    var dialingCode: String? = null,
    var following: Boolean? = null,
    var testEntered: String? = null
)
