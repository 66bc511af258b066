/*
 * Nullable id, name and photo URL strings, each defaulting to null.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class LastUpdatedBy(
	var id: String? = null,
	var name: String? = null,
	var photoUrl: String? = null
)
