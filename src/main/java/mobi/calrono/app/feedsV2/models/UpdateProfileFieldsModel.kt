package mobi.calrono.app.feedsV2.models

/**
 * One editable field of a user profile, as the profile sends it in profile_edit_fields. The edit
 * screen turns the list back into JSON and reads these keys; value is text, or a list for a
 * repeating field.
 */
data class UpdateProfileFieldsModel(
    var _id: String? = null,
    var name: String? = null,
    var type: String? = null,
    var sub_type: String? = null,
    var value: Any? = null,
    var editable: Boolean = false,
    var required: Boolean = false,
    var repeating: Boolean = false,
    var completion_field: Boolean = false,
    var date_format: String? = null
)
