/*
 * Carries an attendance reply with its success flag, total count, user list, pagination and
 * account fields.
 */
package mobi.calrono.app.eventAttendace.models

data class AttendanceUserListResponse(
    val success: Boolean,
    val total_count: Int,
    val result: ArrayList<AttendanceUser>,
    val pagination: String,
    val accountId: String,
    val userId: String,
    val register_fcm_token: String,
)
