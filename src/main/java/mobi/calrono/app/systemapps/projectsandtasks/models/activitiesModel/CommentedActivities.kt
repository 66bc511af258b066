/*
 * Maps one activity record, nested sections included, to a Firestore document. Every property has
 * a default, so each class gets the no-argument constructor that Firestore's object mapping needs.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class CommentedActivities(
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
     * Nested sections default to empty instances, not null, so unset sections are still written as
     * maps.
     */
    data class Data(
        var mentions: List<Mention>? = listOf(),
        var newValue: String? = null,
        var oldValue: String? = null
    ) {
        /**
         * Same fields as CommentedData.Mention but a separate type, so values must be copied field
         * by field between them.
         */
        data class Mention(
            var type: String = "user",
            var id: String? = null,
            var name: String? = null,
            var start: Int? = null,
            var end: Int? = null
        )
    }
}
