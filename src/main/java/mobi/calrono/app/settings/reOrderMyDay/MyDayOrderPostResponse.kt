/*
 * Models the server's JSON reply to posting a My Day order, using Gson field names; the view model
 * reads only success from it.
 */
package mobi.calrono.app.settings.reOrderMyDay

import com.google.gson.annotations.SerializedName

data class MyDayOrderPostResponse(@field:SerializedName("accountId") val accountId: String? = null,
                             @field:SerializedName("result") val result: List<Any>? = null,
                             @field:SerializedName("success") val success: Boolean=false,
                             @field:SerializedName("userId") val userId: String? = null)
