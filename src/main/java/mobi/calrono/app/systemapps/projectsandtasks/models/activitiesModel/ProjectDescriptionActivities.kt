/*
 * Firestore activity record in which the change itself is a pair of old and new strings, alongside
 * action, component, module, device, user, project and task details. Every property has a default,
 * so an empty instance can be built, as Firestore needs when it maps a document back to this
 * class. The two timestamps are filled in by the server when they are null on write.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class ProjectDescriptionActivities(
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
     * Both values are nullable, so a change can have no old text or no new text.
     */
    data class Data(
        var newValue: String? = null,
        var oldValue: String? = null
    )
}
