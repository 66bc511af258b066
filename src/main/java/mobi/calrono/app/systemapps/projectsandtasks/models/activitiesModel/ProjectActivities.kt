/*
 * Models one project activity record for Firestore. Every field has a default, which gives a
 * no-argument constructor for mapping, and timestamps left null are set by the server on write.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class ProjectActivities(
    var action: String? = null,
    var component: String? = null,
    @ServerTimestamp var createdDate: Timestamp? = null,
    var deviceInfo: DeviceInfo? = DeviceInfo(),
    @ServerTimestamp var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var module: String? = null,
    var project: Project? = Project(),
    var user: User? = User(),
    var data: Data? = Data()
) {
    /**
     * Holds the changed values as strings, unlike the integer values in PriorityData.
     */
    data class Data(
        var newValue: String? = null,
        var oldValue: String? = null,
    )
}
