/*
 * Carries a type label and an integer value as a BaseData subclass.
 */
package mobi.calrono.app.leavemanagement.model

data class RequestCardModel(
    var _id: String = "",
    var value: Int,
    var type: String
) : BaseData()
