/*
 * Describes one activity record with its action, component, module, project, acting user and
 * device, plus nested data on what was added or removed. When createdDate and lastUpdated are null
 * on write, Firestore's ServerTimestamp fills them with server time.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class UsersActivities(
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
    var data: Data? = Data(),
) {
    /**
     * Unlike the outer nullable fields, added and removed are non-null and start empty.
     */
    data class Data(
        var added: List<String> = emptyList(),
        var removed: List<String> = emptyList(),
        var usersDetails: List<UsersDetail?>? = emptyList()
    ) {
        data class UsersDetail(
            var id: String? = null,
            var name: String? = null,
            var photoUrl: String? = null
        )
    }
}
