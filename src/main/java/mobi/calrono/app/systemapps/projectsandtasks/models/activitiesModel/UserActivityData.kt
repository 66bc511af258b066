/*
 * Holds the lists of strings added and removed by an activity, plus optional id, name and photo
 * details of users.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class UserActivityData(
    var added: List<String> = emptyList(),
    var removed: List<String>? = emptyList(),
    var usersDetails: List<UsersDetail>? = emptyList()
) {
    data class UsersDetail(
        var id: String? = null,
        var name: String? = null,
        var photoUrl: String? = null
    )
}
