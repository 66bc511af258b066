/*
 * Describes one activity entry: its action, component, module and project, who last updated it,
 * and from which device. Its data records role and user id pairs before and after the change, with
 * display details of the users involved.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class UserRoleActivities(
    var action: String?=null,
    var component: String?=null,
    @ServerTimestamp var createdDate: Timestamp?=null,
    var deviceInfo: DeviceInfo?= DeviceInfo(),
    @ServerTimestamp var lastUpdated: Timestamp?= null,
    var lastUpdatedBy: LastUpdatedBy?= LastUpdatedBy(),
    var module: String?=null,
    var project: Project?= Project(),
    var user: User?= User(null,null,null,null),
    var data: Data?= Data()
) {
    /**
     * The old and new value lists hold role and user id pairs, so a role change can be read by
     * matching userId across them.
     */
    data class Data(
        var newValue: List<NewValue>? = emptyList(),
        var oldValue: List<OldValue>? = emptyList(),
        var usersDetails: List<UsersDetail>? = emptyList()
    ) {
        data class OldValue(
            var role: String?=null,
            var userId: String?=null
        )
        data class NewValue(
            var role: String?=null,
            var userId: String?=null
        )
        data class UsersDetail(
            var id: String?=null,
            var name: String?=null,
            var photoUrl: String?=null
        )
    }
}
