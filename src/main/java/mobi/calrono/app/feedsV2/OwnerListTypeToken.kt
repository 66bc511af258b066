/*
 * Carries the generic List<Owner?> type so Gson can deserialize owner arrays.
 */
package mobi.calrono.app.feedsV2

import com.google.gson.reflect.TypeToken
import mobi.calrono.app.feedsV2.models.Owner

class OwnerListTypeToken : TypeToken<List<Owner?>?>() {
}
