package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

/**
 * One person's leave on one day of the on-leave card. Only the first card of a day carries that
 * day's date ("yyyy-MM-dd"); session is "full", "first" or "second".
 */
data class LeaveCardData(
    var date: String?,
    @SerializedName("user_id") var userId: String,
    @SerializedName("leave_id") var leaveId: String,
    var session: String
) : BaseData()
