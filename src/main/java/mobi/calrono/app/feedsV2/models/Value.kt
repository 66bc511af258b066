/*
 * Pairs an id with a name, and either may be null.
 */
package mobi.calrono.app.feedsV2.models

data class Value(
    var _id:String?,
    var name:String?
)
