/*
 * Models the dashboard API reply for Gson, mapping JSON keys to fields; the nested result is built
 * by ResultGsonAdapter instead of by reflection, and extras carries no fields.
 */
package mobi.calrono.app.misdashboard

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class DashboardResponse(
    @SerializedName("accountId") val accountId: String?,
    @SerializedName("extras") val extras: Extras?,
    @SerializedName("register_fcm_token") val registerFcmToken: Boolean,
    @SerializedName("result") val result: Result,
    @SerializedName("success") val success: Boolean,
    @SerializedName("userId") val userId: String?
) {
    @JsonAdapter(ResultGsonAdapter::class)
    data class Result(
        val data: String,
        val id: String
    )

    class Extras
}
