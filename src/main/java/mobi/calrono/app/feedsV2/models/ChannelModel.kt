/*
 * Holds a channel's fields as read through Gson, with id taken from the JSON key _id, plus
 * sourceType and account_id. Equality compares every property one by one, while hashCode mixes
 * only a subset of them. That still keeps the equals and hashCode contract, since two equal
 * channels share every field the hash reads.
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

data class ChannelModel(
    @SerializedName("_id")
    var id: String = "",
    var admin: Boolean = false,
    var admin_count: Int? = 0,
    var category: String? = null,
    var cover_pic_id: Int? = null,
    var followers: Int? = null,
    var following: Boolean? = false,
    var hashtag: String? = null,
    var name: String? = null,
    var share_link: String? = null,
    var pic_color: String? = null,
    var privacy: String? = null,
    var type: String? = null,
    var user_id: String? = null,
    var cover_pic: String? = null,
    var seq_id: String? = "",
    var description: String? = "",
    var profile_pic_original: String? = null,
    var profile_pic_thumbnail: String? = null,
    var pins: List<String>? = null,
    var follower_data: ArrayList<UserProfileModel>? = null,

    var sourceType: String = "",
    var account_id: String? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChannelModel) return false
        if (this.id != other.id) return false
        if (this.admin != other.admin) return false
        if (this.admin_count != other.admin_count) return false
        if (this.category != other.category) return false
        if (this.cover_pic_id != other.cover_pic_id) return false
        if (this.followers != other.followers) return false
        if (this.following != other.following) return false
        if (this.hashtag != other.hashtag) return false
        if (this.name != other.name) return false
        if (this.share_link != other.share_link) return false
        if (this.pic_color != other.pic_color) return false
        if (this.privacy != other.privacy) return false
        if (this.type != other.type) return false
        if (this.user_id != other.user_id) return false
        if (this.cover_pic != other.cover_pic) return false
        if (this.seq_id != other.seq_id) return false
        if (this.description != other.description) return false
        if (this.profile_pic_original != other.profile_pic_original) return false
        if (this.profile_pic_thumbnail != other.profile_pic_thumbnail) return false
        // Lists compare element by element in order, so pins and follower_data match by content;
        // follower_data equality rests on how UserProfileModel defines equals.
        if (this.pins != other.pins) return false
        if (this.follower_data != other.follower_data) return false
        if (this.sourceType != other.sourceType) return false
        if (this.account_id != other.account_id) return false
        return true
    }

    /**
     * Starts from id's hash and, for each later field, multiplies the running total by 31 and adds
     * that field's hash, using 0 for null. For example, with id hash h and admin false (Boolean
     * hash 1237), the second step gives h * 31 + 1237.
     */
    override fun hashCode(): Int {
        var result =  this.id.hashCode()
        result = result * 31 + this.admin.hashCode()
        // Nullable Ints add their own value, so an admin_count of 5 adds 5, while null and 0 both
        // add 0. Such channels hash alike yet still differ in equals, and Int arithmetic wraps on
        // overflow without error.
        result = result * 31 + (this.admin_count ?: 0)
        result = result * 31 + (this.category?.hashCode() ?: 0)
        result = result * 31 + (this.followers ?: 0)
        result = result * 31 + (this.following?.hashCode() ?: 0)
        result = result * 31 + (this.name?.hashCode() ?: 0)
        result = result * 31 + (this.privacy?.hashCode() ?: 0)
        result = result * 31 + (this.type?.hashCode() ?: 0)
        result = result * 31 + (this.profile_pic_thumbnail?.hashCode() ?: 0)
        result = result * 31 + (this.account_id?.hashCode() ?: 0)
        return result
    }
}
