/*
 * Identifies a project by its id and name, both defaulting to null.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class Project(
    var id: String? = null,
    var name: String? = null
)
