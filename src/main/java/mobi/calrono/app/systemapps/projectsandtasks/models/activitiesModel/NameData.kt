package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

/**
 * Model for Activity update Model
 */
data class NameData(
    var newValue: String? = null,
    var oldValue: String? = null
)
