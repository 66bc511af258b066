/*
 * Captures List<LeaveCardData> as a Gson TypeToken so list elements deserialize typed.
 */
package mobi.calrono.app.leavemanagement.Activity

import com.google.gson.reflect.TypeToken
import mobi.calrono.app.leavemanagement.model.LeaveCardData

class LeaveCardListTypeToken : TypeToken<List<LeaveCardData>>()
