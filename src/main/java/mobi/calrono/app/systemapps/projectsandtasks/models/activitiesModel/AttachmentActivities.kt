/*
 * Models an attachment activity stored in Cloud Firestore; defaults on every property give
 * Firestore the no-argument constructor it needs for reading.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class AttachmentActivities(
    var action: String? = null,
    var component: String? = null,
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    var deviceInfo: DeviceInfo? = DeviceInfo(),
    @ServerTimestamp
    var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var module: String? = null,
    var project: Project? = Project(),
    var user: User? = User(),
    var task: Task? = Task(),
    var data: Data? = Data()
) {
    /**
     * Same four fields as AttachmentsData.
     */
    data class Data(
        var contentType: String? = null,
        var fileUrl: String? = null,
        var id: String? = null,
        var name: String? = null
    )
}
