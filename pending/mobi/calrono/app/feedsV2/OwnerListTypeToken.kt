package mobi.calrono.app.feedsV2

import com.google.gson.u.a
import mobi.calrono.app.feedsV2.models.Owner

/**
 * Its getType() gives the List<Owner?> type used to parse the result array.
 */
class OwnerListTypeToken : a<List<Owner?>?>() {
}
