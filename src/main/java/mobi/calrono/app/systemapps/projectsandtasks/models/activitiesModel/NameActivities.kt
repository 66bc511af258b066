/*
 * Describes one activity record stored in Firestore, with nested device, updater, project, user
 * and value objects; the two @ServerTimestamp dates left null are filled in by the server on
 * write.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.firestore.ServerTimestamp
import com.google.firebase.Timestamp

/**
 * modal class for activities
 */

data class NameActivities(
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
     * Before and after values of the change, kept as strings.
     */
    data class Data(
        var newValue: String? = null,
        var oldValue: String? = null
    )

}
