/*
 * Models a role change as lists of new and old role and user-id pairs, plus display details for
 * the users involved; every property has a default, so each class has a no-argument constructor.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class UserRoleData(
    var newValue: List<NewValue?>? = emptyList(),
    var oldValue: List<OldValue?>? = emptyList(),
    var usersDetails: List<UsersDetail?>? = emptyList()
) {
    data class NewValue(
        var role: String? = null,
        var userId: String? = null
    )

    /**
     * Has the same fields as NewValue but is a separate type, so the old and new lists cannot be
     * mixed up.
     */
    data class OldValue(
        var role: String? = null,
        var userId: String? = null
    )

    data class UsersDetail(
        var id: String? = null,
        var name: String? = null,
        var photoUrl: String? = null
    )
}
