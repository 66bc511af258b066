/*
 * Records an id together with a new and an old string value, each null by default.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class ChecklistData(
    var id: String? = null,
    var newValue: String? = null,
    var oldValue: String? = null
)
