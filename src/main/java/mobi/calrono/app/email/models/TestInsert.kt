/*
 * Groups a thread's identifiers, messages and counters into one mutable data class.
 */
package mobi.calrono.app.email.models

/**
 * Only _id, has_attachment, receiver_open_mail_count and unread_message_ids have defaults;
 * thread_emails is the one list that cannot be null.
 */
data class TestInsert(
        var _id: String = "",
        var Subject: String?,
        var thread_id: String?,
        var account_id: String?,
        var report_id: String?,
        var app_id: String?,
        var thread_messages: List<ThreadMessage>?,
        var thread_emails: List<String>,
        var has_attachment: Boolean = false,
        var receiver_open_mail_count: Int = 0,
        var unread_message_ids: List<String>? = null)
