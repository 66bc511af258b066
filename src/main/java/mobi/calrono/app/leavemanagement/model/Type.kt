package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

/**
 * A leave's type as the leave JSON carries it under "type": its id and its name.
 */
data class Type(@SerializedName("_id") var id: String, var type: String)
