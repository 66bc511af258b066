/*
 * Holds a name, type and _id, each nullable and null by default.
 */
package mobi.calrono.app.feedsV2.models

data class EventTypeModel(
    var name : String? = null,
    var type : String? = null,
    var _id: String? = null
)
