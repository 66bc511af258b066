/*
 * An id and name pair; the null defaults give Kotlin a no-argument constructor.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class Task(
    var id: String? = null,
    var name: String? = null
)
