/*
 * Captures List<TopLeaveTakerModel> as a Gson TypeToken for typed list parsing.
 */
package mobi.calrono.app.leavemanagement.Activity

import com.google.gson.reflect.TypeToken
import mobi.calrono.app.leavemanagement.model.TopLeaveTakerModel

class TopLeaveTakerListTypeToken : TypeToken<List<TopLeaveTakerModel>>()
