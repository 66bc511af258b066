package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

/**
 * One leave type with the user's balance, as the server lists it under "leaves" and returns it as
 * "leave_type". The landing page writes the list back to the balance cache through Gson, so every
 * key that the apply and balance screens read from that cache is kept here.
 */
data class LeaveBalanceObj(
    @SerializedName("_id") var id: String,
    var type: String,
    @SerializedName("sub_type") var subType: String?,
    var balance: Double,
    var available: Double,
    @SerializedName("display_days") var displayDays: String?,
    @SerializedName("no_balance") var noBalance: Boolean = false
) : BaseData()
