/*
 * URL metadata with root URL, title, description and image, all nullable and null by default.
 */
package mobi.calrono.app.feedsV2.models

data class PostTextUrlMetaModel(
    var url: String? = null,
    var root_url: String? = null,
    var title: String? = null,
    var description: String? = null,
    var image: String? = null
)
