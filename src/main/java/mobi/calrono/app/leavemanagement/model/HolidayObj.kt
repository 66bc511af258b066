/*
 * Gson model of a holiday from from_date to to_date, extending BaseData so it can sit in BaseData
 * lists.
 */
package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

data class HolidayObj(@SerializedName("to_date") var toDate: String,
                      @SerializedName("from_date") var fromDate: String,
                      @SerializedName("_id") var id: String,
                      var name: String,
                      @SerializedName("type") val type: List<Type>?) : BaseData() {
    /**
     * The false default applies only when the constructor runs directly.
     */
    data class Type(@SerializedName("_id") val id: String, @SerializedName("name") val name: String,@SerializedName("is_optional_holiday") val isOptionalHoliday: Boolean = false)
}
