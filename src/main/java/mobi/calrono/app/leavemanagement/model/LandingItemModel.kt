/*
 * Groups BaseData items under a type string, with parentType defaulting to empty.
 */
package mobi.calrono.app.leavemanagement.model

import java.util.ArrayList

data class LandingItemModel(var type: String, var data: ArrayList<BaseData>, var parentType: String = "")
