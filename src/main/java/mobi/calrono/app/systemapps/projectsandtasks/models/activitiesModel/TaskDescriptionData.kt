/*
 * A standalone old and new string pair with the same shape as TaskDescriptionActivities.Data.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class TaskDescriptionData(
    var newValue: String? = null,
    var oldValue: String? = null
)
