/*
 * Firestore activity record like the one that carries string values, but it has no task field and
 * its change is a pair of timestamps. All properties have defaults, so an empty instance can be
 * built when a document is read back.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class StartEndDayActivities(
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
     * Both timestamps are nullable, so a change can have no old or no new time.
     */
    data class Data(
        var newValue: com.google.firebase.Timestamp? = null,
        var oldValue: com.google.firebase.Timestamp? = null
    )
}
