/*
 * Gives Gson the full List<CheckinEventUserModel> type for parsing result arrays.
 */
package mobi.calrono.app.feedsV2

import com.google.gson.reflect.TypeToken
import mobi.calrono.app.feedsV2.models.CheckinEventUserModel

class CheckinUserListTypeToken : TypeToken<List<CheckinEventUserModel>>()
