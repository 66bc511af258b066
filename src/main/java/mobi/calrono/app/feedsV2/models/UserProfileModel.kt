/*
 * Holds one user profile as Gson reads it from JSON. Nested profile data, suggestions, tabs, edit
 * fields and quick actions are kept as lists or objects of their own model types.
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. Gson can use
 * it, which leaves these defaults in place for keys missing from the JSON. The id is read from the
 * JSON key "_id".
 */
data class UserProfileModel(

    @SerializedName("_id")
    var id: String = "",

    var active: Boolean? = false,

    var cover_pic: String? = null,

    var designations: String? = null,

    var email: String? = null,

    var bio: String? = null,

    var followers: Int? = 0,

    var following: Boolean? = false,

    var following_count: Int? = 0,

    var gender: String? = null,

    var location: String? = null,

    var mobile: String? = null,

    var name: String? = null,

    var pic_color: String? = null,

    var profile_pic_original: String? = null,

    var profile_pic_thumbnail: String? = null,

    var message_type: String? = null,

    var share_link: String? = null,

    var profile_data: ProfileData? = null,

    var suggestions: List<Suggestion>? = null,

    var tabs: List<Tab>? = null,

    var type: String? = null,

    var completion_percentage: Int? = 0,

    var profile_edit_fields: List<UpdateProfileFieldsModel>? = null,

    var quick_actions: List<QuickActionsFieldsModel>? = null

)
