/*
 * Models one activity-log entry for a task's assignees, stored in Firestore with nested objects
 * for the device, the last editor, the project, the user, the task and the change data. Both
 * timestamps are filled in by the server when they are written as null.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.firestore.ServerTimestamp
import com.google.firebase.Timestamp

data class AssigneesActivities(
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
     * Lists the added and removed ids for the change alongside lightweight user records; this
     * nested UsersDetail is a separate type from the top-level models one.
     */
    data class Data(
        var added: List<String>? = emptyList(),
        var removed: List<String>? = emptyList(),
        var usersDetails: List<UsersDetail>? = emptyList()
    ) {
        data class UsersDetail(
            var id: String? = null,
            var name: String? = null,
            var photoUrl: String? = null
        )
    }
}
