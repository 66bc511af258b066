/*
 * Holds one email summary as a mutable data class; all fields except message_id may be null.
 */
package mobi.calrono.app.email.models

/**
 * sender_profile_pic_thumbnail and sender_name have no defaults, so every construction must pass
 * them, even as null.
 */
data class MydayEmail(
        var _id: String? = null,
        var Subject: String? = null,
        var date: Long? = null,
        var from_mail: String? = null,
        var thread_parent_id: String? = null,
        var snippet: String? = null,
        var sender_profile_pic_thumbnail:String?,
        var sender_name:String?,
        var message_id: String="",
        var labelIds: List<String>? = null,
        var unread_message_ids: List<String>? = null)
