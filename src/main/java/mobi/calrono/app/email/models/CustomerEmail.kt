/*
 * Plain data holder for one email with its sender, thread and unread details; every field without
 * a default must be passed when building one.
 */
package mobi.calrono.app.email.models

data class CustomerEmail(
  var _id: String = "",
  var Subject: String?,
  var thread_id: String?,
  var snippet: String?,
  var date: Long?,
  var sender_profile_pic_thumbnail: String?,
  var sender_name: String?,
  var from_mail: String?,
  var message_id: String?,
  var count: Int? = 0,
  var account_id: String?,
  var emailThread: String?,
  var receiver_open_mail_count: Int? = 0,
  var has_attachment: Boolean = false,
  var unread_message_ids: List<String> ?= null
)
