/*
 * Pairs a task's status before and after a change, both nullable.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus

data class StatusData(
    var newValue: TaskStatus? = null,
    var oldValue: TaskStatus? = null,
)
