/*
 * Describes a group as Gson maps it from JSON: "_id" is read into id, and every other property
 * takes its JSON key from its own name. Every parameter has a default, so a group can be built
 * with no arguments and filled in later through its mutable properties. The hand-written equals
 * and hashCode replace the data class versions, and both cover the same subset of fields.
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

data class GroupModel(
    @SerializedName("_id") var id: String = "id",
    var admin: Boolean = false,
    var admin_count: Int? = 0,
    var category: String? = null,
    var cover_pic_id: Int? = 0,
    var member_count: Int? = 0,
    var following: Boolean? = false,
    var hashtag: String? = null,
    var name: String? = null,
    var pic_color: String? = null,
    var privacy: String? = null,
    var type: String? = null,
    var seq_id: String? = "",
    var profile_pic_original: String? = null,
    var profile_pic_thumbnail: String? = null,
    var user_id: String? = null,
    var account_id: String? = null,
    var join_type: String? = null,
    var feed_create_scope: String? = null,
    var join_status: String? = null,
    var description: String? = null,
    var pins: List<String>? = null,
    var group_type: String? = null,
    var share_link: String? = null
) {
    // Equality only looks at the fields from id through user_id
    override fun equals(other: Any?): Boolean {
        // Reference identity skips the field checks, and anything that is not a GroupModel, null
        // included, is unequal.
        if (this === other) return true
        if (other !is GroupModel) return false
        if (id != other.id) return false
        if (admin != other.admin) return false
        if (admin_count != other.admin_count) return false
        if (category != other.category) return false
        if (cover_pic_id != other.cover_pic_id) return false
        if (member_count != other.member_count) return false
        if (following != other.following) return false
        if (hashtag != other.hashtag) return false
        if (name != other.name) return false
        if (pic_color != other.pic_color) return false
        if (privacy != other.privacy) return false
        if (type != other.type) return false
        if (seq_id != other.seq_id) return false
        if (profile_pic_original != other.profile_pic_original) return false
        if (profile_pic_thumbnail != other.profile_pic_thumbnail) return false
        // Two groups that differ only in account_id, join_type, feed_create_scope, join_status,
        // description, pins, group_type or share_link still compare equal.
        return user_id == other.user_id
    }

    override fun hashCode(): Int {
        // id is non-null, so it seeds the hash without a null check; each later step multiplies by
        // 31 and adds, wrapping silently on Int overflow.
        var result = id.hashCode()
        result = 31 * result + admin.hashCode()
        // Nullable Int counts are added as their own value, with null counted as 0, so a null and
        // a zero admin_count hash alike even though equals tells them apart.
        result = 31 * result + (admin_count ?: 0)
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (cover_pic_id ?: 0)
        result = 31 * result + (member_count ?: 0)
        result = 31 * result + (following?.hashCode() ?: 0)
        result = 31 * result + (hashtag?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (pic_color?.hashCode() ?: 0)
        result = 31 * result + (privacy?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (seq_id?.hashCode() ?: 0)
        result = 31 * result + (profile_pic_original?.hashCode() ?: 0)
        result = 31 * result + (profile_pic_thumbnail?.hashCode() ?: 0)
        result = 31 * result + (user_id?.hashCode() ?: 0)
        return result
    }
}
