/*
 * Holds one feed event as Gson reads it from JSON, with mixed snake_case and camelCase keys. Only
 * id is renamed: it reads the "_id" key, and every other property matches a JSON key of the same
 * name.
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-arg constructor, and keys absent
 * from the JSON keep these values. An absent id becomes "id", seq_id becomes "", counts become 0
 * and flags become false. Dates stay unparsed strings.
 */
data class EventModel(
    @SerializedName("_id")
    var id: String = "id",
    var temp_id: String? = null,
    var seq_id: String? = "",
    var type: String? = null,
    var createdAt: String? = null,
    var text: String? = null,
    var postedIn: String? = null,
    var account_id: String? = null,
    var user_checkin_status: String? = null,
    var checkin_enabled: Boolean = false,
    var checkin_open: Int? = null,
    var checkin_close: Int? = null,
    var liked_count: Int = 0,
    var comment_count: Int = 0,
    var waiting_list_count: Int? = null,
    var liked: Boolean = false,
    var disabled: Boolean = false,
    var deleted: Boolean = false,
    var owner: FeedsUser? = null,

    var tags: List<UserTagModel>? = null,
    var description: String? = null,
    var end_date: String? = null,
    var going_count: Int = 0,
    var invited: Boolean? = null,
    var invited_count: Int? = null,
    var expired: Boolean? = null,
    var maybe_count: Int? = null,
    var name: String? = null,
    var privacy: String? = null,
    var start_date: String? = null,
    var website: String? = null,
    var status: String? = null,
    var eventId: String? = null,
    var pins: List<String>? = null,
    var images : List<String>? = null,
    var location: LocationModel? = null

    )
