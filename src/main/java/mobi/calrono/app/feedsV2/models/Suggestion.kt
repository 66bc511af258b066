/*
 * Named entry with a nullable id and a nullable list of Value items.
 */
package mobi.calrono.app.feedsV2.models

data class Suggestion(
    var _id: String?,
    var name: String?,
    var values: List<Value>?
)
