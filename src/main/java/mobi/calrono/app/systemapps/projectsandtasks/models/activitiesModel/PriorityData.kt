/*
 * Holds a priority change as nullable integer new and old values.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class PriorityData(
    var newValue: Int? = null,
    var oldValue: Int? = null,
)
