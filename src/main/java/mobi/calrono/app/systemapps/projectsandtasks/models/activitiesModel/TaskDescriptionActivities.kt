/*
 * Has the same fields as TaskActivities plus a Data pair of old and new string values, with every
 * nested object defaulting to an empty instance.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

/**
 * Leave createdDate and lastUpdated null before saving so Firestore stamps them with server time.
 */
data class TaskDescriptionActivities(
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
     * Old and new strings for one change, both null until set.
     */
    data class Data(
        var newValue: String? = null,
        var oldValue: String? = null
    )
}
