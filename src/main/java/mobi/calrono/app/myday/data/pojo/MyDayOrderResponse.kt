/*
 * Gson mapping of a My Day order reply. Each Result pairs a section's "_id" and name with its
 * integer order position.
 */
package mobi.calrono.app.myday.data.pojo

import com.google.gson.annotations.SerializedName

data class MyDayOrderResponse(
    @SerializedName("accountId")
    val accountId: String,
    @SerializedName("result")
    val result: List<Result>,
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("userId")
    val userId: String
) {
    data class Result(
        @SerializedName("_id")
        val id: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("order")
        val order: Int
    )
}
