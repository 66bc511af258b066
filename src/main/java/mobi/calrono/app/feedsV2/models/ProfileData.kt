/*
 * Profile settings with nullable id, name and numeric template, optional FieldsProfile, and bio
 * and cover-picture flags that default to false.
 */
package mobi.calrono.app.feedsV2.models

data class ProfileData(
    var _id: String?,
    var name: String?,
    var template: Double?,
    var fields: FieldsProfile? = null,
    var enable_bio: Boolean = false,
    var cover_pic_editable: Boolean = false
)
