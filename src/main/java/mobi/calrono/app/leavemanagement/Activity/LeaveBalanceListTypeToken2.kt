/*
 * Second Gson TypeToken for List<LeaveBalanceObj>, with the same captured type as
 * LeaveBalanceListTypeToken.
 */
package mobi.calrono.app.leavemanagement.Activity

import com.google.gson.reflect.TypeToken
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj

class LeaveBalanceListTypeToken2 : TypeToken<List<LeaveBalanceObj>>()
