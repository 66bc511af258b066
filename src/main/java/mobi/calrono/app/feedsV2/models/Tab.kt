/*
 * Tab record with nullable id, name and type plus nullable Field and Value lists, with no
 * defaults.
 */
package mobi.calrono.app.feedsV2.models

data class Tab(
    var _id: String?,
    var fields: List<Field>?,
    var name: String?,
    var type: String?,
    var values: List<Value>?
)
