/*
 * Captures List<RequestCardModel> as a Gson TypeToken for typed list parsing.
 */
package mobi.calrono.app.leavemanagement.Activity

import com.google.gson.reflect.TypeToken
import mobi.calrono.app.leavemanagement.model.RequestCardModel

class RequestCardListTypeToken : TypeToken<List<RequestCardModel>>()
