package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

/**
 * A member and the days of leave they have taken, as listed under "top_leave_takers".
 */
data class TopLeaveTakerModel(
    var user: UserProfile,
    @SerializedName("total_leave") var totalLeave: Double
) : BaseData()
