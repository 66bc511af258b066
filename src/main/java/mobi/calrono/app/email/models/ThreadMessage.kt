/*
 * Models one message of an email thread for Gson. @SerializedName maps JSON keys such as "from"
 * and "message-id" onto differently named properties, and date is read through
 * ThreadMessageGsonAdapter.
 */
package mobi.calrono.app.email.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class ThreadMessage {

    var auto_id: Int? = null
    var attachments: ArrayList<Attachments>? = null
    var cc: List<String>? = null

    /**
     * The adapter turns a date string into epoch milliseconds, and leaves null when the string
     * cannot be parsed.
     */
    @JsonAdapter(ThreadMessageGsonAdapter::class)
    var date: Long? = null
    @SerializedName("is_actionable")
    var actionable: Boolean = false

    @SerializedName("from")
    var from_mail: String? = null
    var html_body: String? = null
    var labelIds: List<String>? = null
    var to: List<String>? = null
    var text_body: String? = null

    var thread_parent_id: String? = null

    @SerializedName("message-id")
    var message_reply_id: String? = null

    /**
     * Keeps 0 unless the JSON carries a viewType key.
     */
    var viewType: Int = 0
    var unread_message: Boolean = false
    var sender: Sender? = null
    var snippet: String? = null
    var message_id: String = ""
}
