/*
 * Describes one attached file; every field defaults to null for Firestore mapping.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class AttachmentsData(
    var contentType: String? = null,
    var fileUrl: String? = null,
    var id: String? = null,
    var name: String? = null
)
