/*
 * Maps one activity document read from or written to Firestore, with a data payload that holds
 * lists of added and removed string entries plus per-user details.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, so Kotlin emits the no-argument constructor that Firestore object
 * mapping needs. A null createdDate or lastUpdated is filled in by the server on write.
 */
data class OwnerActivities(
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
     * Lists default to empty rather than null, so a document lacking these fields still yields
     * empty lists.
     */
    data class Data(
        var added: List<String>? = listOf(),
        var removed: List<String>? = listOf(),
        var usersDetails: List<UsersDetail>? = listOf()
    ) {
        data class UsersDetail(var id: String? = null,
                               var name: String? = null,
                               var photoUrl: String? = null)
    }
}
