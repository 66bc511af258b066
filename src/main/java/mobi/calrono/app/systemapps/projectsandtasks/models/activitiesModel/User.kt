/*
 * Holds a user's id, name, photo URL and picture color, each optional.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class User(
    var id: String? = null,
    var name: String? = null,
    var photoUrl: String? = null,
    var picColor: String? = null
)
