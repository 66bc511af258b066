/*
 * Models a checklist activity stored in Cloud Firestore, matching AttachmentActivities except that
 * its nested Data holds an item's id with old and new values.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class CheckListActivities(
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
    data class Data(
        var id: String? = null,
        var newValue: String? = null,
        var oldValue: String? = null
    )
}
