/*
 * All seven properties are nullable but have no defaults, so callers must pass each one.
 */
package mobi.calrono.app.feedsV2.models

data class Field(
    var _id: String?,
    var dialing_code: String?,
    var lbl: String?,
    var mobile: String?,
    var email: String?,
    var type: String?,
    var value: String?
)
