/*
 * Captures List<HolidayObj> as a Gson TypeToken so the element type survives erasure.
 */
package mobi.calrono.app.leavemanagement.Activity

import com.google.gson.reflect.TypeToken
import mobi.calrono.app.leavemanagement.model.HolidayObj

class HolidayListTypeToken : TypeToken<List<HolidayObj>>()
