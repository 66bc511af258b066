/*
 * Subclassing TypeToken keeps List<ImageModel> available at runtime for Gson's fromJson.
 */
package mobi.calrono.app.feedsV2

import com.google.gson.reflect.TypeToken
import mobi.calrono.app.feedsV2.models.ImageModel

class ImageListTypeToken : TypeToken<List<ImageModel>>() {
}
