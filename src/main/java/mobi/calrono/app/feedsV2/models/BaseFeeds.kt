/*
 * Holds one feed item as an abstract, Gson-mapped model: each field has a default, so a key
 * missing from the JSON leaves it as zero, false, empty string or null. The JSON key "_id" fills
 * id, and end_date is read through the DateConverter adapter. equals compares most of the fields
 * one by one, and hashCode mixes a subset of those same fields, so any two equal instances hash
 * alike. spanString, events and the attendance_* fields are left out of both, so changing only
 * them never changes equality or the hash.
 */
package mobi.calrono.app.feedsV2.models

import android.text.SpannableString
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * All properties are mutable vars, so an instance used as a key in a HashMap or HashSet must not
 * be changed while it is stored there, or it can no longer be found. id and status are non-null
 * and default to the empty string, so they need no null handling below.
 */
abstract class BaseFeeds(
    @SerializedName("_id")
    var id: String = "",
    var temp_id: String? = null,
    var seq_id: String? = null,
    var type: String? = null,
    var createdAt: String? = null,
    var text: String? = null,
    var postedIn: String? = null,
    var account_id: String? = null,
    var liked_count: Int = 0,
    var comment_count: Int = 0,
    var share_link: String? = null,
    var liked: Boolean = false,
    var disabled: Boolean = false,
    var deleted: Boolean = false,
    var hideOnHome: Boolean = false,
    var owner: FeedsUser? = null,
    var url_metadata: PostTextUrlMetaModel? = null,
    var images: List<String>? = null,
    var channel: ChannelModel? = null,
    var group: GroupModel? = null,
    var event: EventModel? = null,
    var tags: List<UserTagModel>? = null,
    var docs: List<DocumentModel>? = null,
    var pins: List<String>? = null,
    var videos: List<VideoObj>? = null,
    var description: String? = null,
    @JsonAdapter(DateConverter::class)
    var end_date: Long? = null,
    var going_count: Int = 0,
    var not_going_count: Int = 0,
    var invited: Boolean = false,
    var canceled: Boolean = false,
    var checkin_enabled: Boolean = false,
    var invited_count: Int = 0,
    var expired: Boolean = false,
    var channelId: String? = null,
    var groupId: String? = null,
    var seat_limit_enabled: Boolean = false,
    var event_type: EventTypeModel? = null,
    var seat_limit: Long = 0,
    var waiting_list_count: Int = 0,
    var checkin_open: Int = 0,
    var checkin_close: Int = 0,
    var maybe_count: Int = 0,
    var name: String? = null,
    var privacy: String? = null,
    var start_date: String? = "",
    var website: String? = null,
    var status: String = "",
    var user_checkin_status: String = "",
    var location: LocationModel? = null,
    var attendance_open: Int? = 0,
    var attendance_close: Int? = 0,
    var attendance_enabled: Boolean = false,
    var attendance_owners: List<AttendanceOwners>? = null,
    var events: EventsDashboard? = null,
    var attendance_statuses: List<AttendanceStatuses>? = null,
    var can_vote: Boolean = false,
    var expire_schedule_id: String? = null,
    var options: List<Option>? = null,
    var question: String? = null,
    var reminder_schedule_id: String? = null,
    var time_left: String? = null,
    var total_votes: Int? = null,
    var voted: Boolean = false,
    var animated: Boolean = false,
    var source: String? = null,
    var allow_multiple_options: Boolean = false,
    var multiple_option_selected: Boolean = false,
    var spanString: SpannableString? = null
) {
    // Compares field by field and returns false at the first difference. Nested models and lists
    // delegate to their own equals.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The check is against BaseFeeds rather than the runtime class, so instances of two
        // different subclasses with identical compared fields count as equal.
        if (other !is BaseFeeds) return false

        // id is checked first because it is non-null and most often differs, which ends most
        // unequal comparisons early.
        if (id != other.id) return false
        if (temp_id != other.temp_id) return false
        if (seq_id != other.seq_id) return false
        if (type != other.type) return false
        if (createdAt != other.createdAt) return false
        if (text != other.text) return false
        if (postedIn != other.postedIn) return false
        if (account_id != other.account_id) return false
        if (liked_count != other.liked_count) return false
        if (comment_count != other.comment_count) return false
        if (share_link != other.share_link) return false
        if (liked != other.liked) return false
        if (disabled != other.disabled) return false
        if (deleted != other.deleted) return false
        if (hideOnHome != other.hideOnHome) return false
        if (owner != other.owner) return false
        if (url_metadata != other.url_metadata) return false
        // List equality is structural and order-sensitive. For example, images ["a","b"] differs
        // from ["b","a"], while two separate lists with the same elements are equal.
        if (images != other.images) return false
        if (channel != other.channel) return false
        if (group != other.group) return false
        if (event != other.event) return false
        if (tags != other.tags) return false
        if (docs != other.docs) return false
        if (pins != other.pins) return false
        if (videos != other.videos) return false
        if (description != other.description) return false
        // end_date is a nullable Long, so null equals only null, and 0 is not equal to null.
        if (end_date != other.end_date) return false
        if (going_count != other.going_count) return false
        if (not_going_count != other.not_going_count) return false
        if (invited != other.invited) return false
        if (canceled != other.canceled) return false
        if (checkin_enabled != other.checkin_enabled) return false
        if (invited_count != other.invited_count) return false
        if (expired != other.expired) return false
        if (channelId != other.channelId) return false
        if (groupId != other.groupId) return false
        if (seat_limit_enabled != other.seat_limit_enabled) return false
        if (event_type != other.event_type) return false
        if (seat_limit != other.seat_limit) return false
        if (waiting_list_count != other.waiting_list_count) return false
        if (checkin_open != other.checkin_open) return false
        if (checkin_close != other.checkin_close) return false
        if (maybe_count != other.maybe_count) return false
        if (name != other.name) return false
        if (privacy != other.privacy) return false
        // start_date defaults to "" rather than null, so a feed built without it is not equal to
        // one whose start_date was explicitly set to null.
        if (start_date != other.start_date) return false
        if (website != other.website) return false
        if (status != other.status) return false
        if (user_checkin_status != other.user_checkin_status) return false
        // The attendance_open, attendance_close, attendance_enabled, attendance_owners, events and
        // attendance_statuses fields are not compared anywhere, so feeds that differ only in them
        // are equal.
        if (location != other.location) return false
        if (can_vote != other.can_vote) return false
        if (expire_schedule_id != other.expire_schedule_id) return false
        if (options != other.options) return false
        if (question != other.question) return false
        if (reminder_schedule_id != other.reminder_schedule_id) return false
        if (time_left != other.time_left) return false
        if (total_votes != other.total_votes) return false
        // voted and animated take part in equality but not in hashCode. That keeps the contract
        // intact because unequal objects are allowed to share a hash.
        if (voted != other.voted) return false
        if (animated != other.animated) return false
        if (source != other.source) return false
        if (allow_multiple_options != other.allow_multiple_options) return false
        if (multiple_option_selected != other.multiple_option_selected) return false

        // spanString is never compared, so a cached SpannableString on one instance does not make
        // it differ from an otherwise identical one.
        return true
    }

    // Uses the usual 31-multiplier fold: each step computes result = 31 * result + fieldHash. Int
    // overflow wraps silently, which is expected.
    override fun hashCode(): Int {
        // id is non-null, so it seeds the hash directly. For example, an empty id gives 0, and a
        // following null temp_id keeps it at 31 * 0 + 0 = 0.
        var result = id.hashCode()
        // A null field contributes 0, so it matches the hash of any non-null value that also
        // hashes to 0.
        result = 31 * result + (temp_id?.hashCode() ?: 0)
        result = 31 * result + (seq_id?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (postedIn?.hashCode() ?: 0)
        result = 31 * result + (account_id?.hashCode() ?: 0)
        // Int counts are added as their own value. For example, with result 0, liked_count 3 gives
        // 31 * 0 + 3 = 3.
        result = 31 * result + liked_count
        result = 31 * result + comment_count
        result = 31 * result + (share_link?.hashCode() ?: 0)
        // Boolean.hashCode yields 1231 for true and 1237 for false, so a flag always changes the
        // running value, even when false.
        result = 31 * result + liked.hashCode()
        result = 31 * result + disabled.hashCode()
        result = 31 * result + deleted.hashCode()
        result = 31 * result + hideOnHome.hashCode()
        result = 31 * result + (owner?.hashCode() ?: 0)
        result = 31 * result + (url_metadata?.hashCode() ?: 0)
        result = 31 * result + (images?.hashCode() ?: 0)
        result = 31 * result + (channel?.hashCode() ?: 0)
        result = 31 * result + (group?.hashCode() ?: 0)
        result = 31 * result + (event?.hashCode() ?: 0)
        result = 31 * result + (tags?.hashCode() ?: 0)
        result = 31 * result + (docs?.hashCode() ?: 0)
        result = 31 * result + (pins?.hashCode() ?: 0)
        result = 31 * result + (videos?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (end_date?.hashCode() ?: 0)
        result = 31 * result + going_count
        result = 31 * result + not_going_count
        result = 31 * result + invited.hashCode()
        result = 31 * result + canceled.hashCode()
        result = 31 * result + checkin_enabled.hashCode()
        result = 31 * result + invited_count
        result = 31 * result + expired.hashCode()
        result = 31 * result + (channelId?.hashCode() ?: 0)
        result = 31 * result + (groupId?.hashCode() ?: 0)
        result = 31 * result + seat_limit_enabled.hashCode()
        result = 31 * result + (event_type?.hashCode() ?: 0)
        // seat_limit is a Long, and its hashCode folds the high and low 32 bits into one Int
        // before adding.
        result = 31 * result + seat_limit.hashCode()
        result = 31 * result + waiting_list_count
        result = 31 * result + checkin_open
        result = 31 * result + checkin_close
        result = 31 * result + maybe_count
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (privacy?.hashCode() ?: 0)
        result = 31 * result + (start_date?.hashCode() ?: 0)
        result = 31 * result + (website?.hashCode() ?: 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + user_checkin_status.hashCode()
        // The attendance_* and events fields come between location and can_vote in the
        // constructor, but they are skipped here, matching equals.
        result = 31 * result + (location?.hashCode() ?: 0)
        result = 31 * result + can_vote.hashCode()
        result = 31 * result + (expire_schedule_id?.hashCode() ?: 0)
        result = 31 * result + (options?.hashCode() ?: 0)
        result = 31 * result + (question?.hashCode() ?: 0)
        result = 31 * result + (reminder_schedule_id?.hashCode() ?: 0)
        result = 31 * result + (time_left?.hashCode() ?: 0)
        // total_votes is a nullable Int, so its value is added directly, with null counted as 0.
        // For example, 5 votes adds 5 after the multiply by 31.
        result = 31 * result + (total_votes ?: 0)
        result = 31 * result + allow_multiple_options.hashCode()
        result = 31 * result + multiple_option_selected.hashCode()

        // voted, animated, spanString and the attendance fields are absent from this hash. Only
        // the listed fields decide which bucket an instance lands in.
        return result
    }
}
