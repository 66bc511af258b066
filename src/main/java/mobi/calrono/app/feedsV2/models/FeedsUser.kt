/*
 * Holds one user's profile fields; _id defaults to an empty string, and admin and deletedUser
 * default to false, while the others start null.
 */
package mobi.calrono.app.feedsV2.models

data class FeedsUser(
    var _id: String="",
    var cover_pic: String? = null,
    var designations: String? = null,
    var following: Boolean? = null,
    var gender: String? = null,
    var name: String? = null,
    var pic_color: String? = null,
    var profile_pic_original: String? = null,
    var profile_pic_thumbnail: String? = null,
    var admin: Boolean = false,
    var template: Int? = null,
    var deletedUser: Boolean = false
)
