/*
 * Describes one task status change as a Firestore document: who made it, from which device, on
 * which project and task, plus the old and new status.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every property has a default so Firestore can build it through the no-argument constructor;
 * createdDate and lastUpdated left null are filled with server time on write.
 */
data class StatusActivities(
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
    var data: StatusData? = StatusData()
)
