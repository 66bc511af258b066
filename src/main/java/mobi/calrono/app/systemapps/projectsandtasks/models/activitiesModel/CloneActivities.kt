/*
 * Models one activity record for Firestore mapping: action, component, module, user, project,
 * device details and a before-and-after id-and-name pair. Every property has a default, so Kotlin
 * provides the no-argument constructor that Firestore's mapper needs. Timestamps left null are
 * filled in by the server on write.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class CloneActivities(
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
    var data: Data? = Data()
) {
    /**
     * Unlike the outer fields, newValue and oldValue are non-null, so each starts as an instance
     * with a null id and name.
     */
    data class Data(
        var newValue: NewValue = NewValue(),
        var oldValue: OldValue = OldValue()
    ) {
        data class NewValue(
            var id: String? = null,
            var name: String? = null
        )

        data class OldValue(
            var id: String? = null,
            var name: String? = null
        )
    }
}
