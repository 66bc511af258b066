/*
 * Pair of nullable strings, new and old, both defaulting to null.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class ProjectDescriptionData(
    var newValue: String? = null,
    var oldValue: String? = null
)
