/*
 * Holds one leave request as a mutable Gson-mapped record with the applicant, reason, date range,
 * leave type and status.
 */
package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps snake_case JSON keys. Duration, version, status and user have no annotation,
 * so their JSON keys must match the property names exactly.
 */
data class LeaveObj (
    var duration: Double,

    @SerializedName("applied_from")
    var appliedFrom : DATE,

    @SerializedName("temp_id")
    var tempId: String,

    @SerializedName("user_id")
    var userId: String,

    @SerializedName("leave_reason")
    var leaveReason: String,

    @SerializedName("applied_on")
    var appliedOn: String,

    @SerializedName("last_updated_on")
    var lastUpdatedOn: String,

    @SerializedName("type")
    var typeRoot: Type,

    @SerializedName("applied_to")
    var appliedTo: DATE,

    var version: Int,

    @SerializedName("_id")
    var id: String,

    @SerializedName("is_reportee")
    var isReportee: Boolean = false,

    var status: String,
    var user: String
)
