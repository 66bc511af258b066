/*
 * Models a named holiday list as read-only Gson records nested three levels deep: the list holds
 * holidays, and each holiday holds its types.
 */
package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

data class OptionalHolidayData(
    @SerializedName("holidays")
    val holidays: List<Holiday>,
    @SerializedName("_id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("version")
    val version: Int
) {
    /**
     * Dates and sessions are kept as raw strings, and this class does no parsing or range checking
     * on them.
     */
    data class Holiday(
        @SerializedName("from_date") val fromDate: String,
        @SerializedName("from_session") val fromSession: String,
        @SerializedName("_id") val id: String,
        @SerializedName("name") val name: String,
        @SerializedName("to_date") val toDate: String,
        @SerializedName("to_session") val toSession: String,
        @SerializedName("type") val type: List<Type>
    ){
        /**
         * A Kotlin constructor call that omits isOptionalHoliday gets false.
         */
        data class Type (
            @SerializedName("_id") val id: String,
            @SerializedName("name") val name: String,
            @SerializedName("is_optional_holiday")
            val isOptionalHoliday: Boolean = false
        )
    }

}
