/*
 * Holds one dashboard row; Gson reads "_id" into id, while accountID and data use their own names
 * as keys.
 */
package mobi.calrono.app.misdashboard

import com.google.gson.annotations.SerializedName

data class DashboardTable(val accountID: String, @SerializedName("_id") val id: String,
                          @SerializedName("version") val version: String?,
                          @SerializedName(value = "name") val name: String?, val data: String?)
