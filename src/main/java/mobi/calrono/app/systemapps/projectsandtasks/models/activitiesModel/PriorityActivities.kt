/*
 * Maps a Firestore activity document with the same outer fields as OwnerActivities, but with a
 * data payload that holds one numeric old value and one new value.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class PriorityActivities(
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
     * Both values default to null, so a missing field stays distinct from zero.
     */
    data class Data(
        var newValue: Long? = null,
        var oldValue: Long? = null
    )
}
