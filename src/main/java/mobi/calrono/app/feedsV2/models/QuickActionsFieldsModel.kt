/*
 * Record of nullable _id, lbl and type strings, each a required constructor argument with no
 * default.
 */
package mobi.calrono.app.feedsV2.models

data class QuickActionsFieldsModel(
    var _id: String?,
    var lbl: String?,
    var type: String?
)
