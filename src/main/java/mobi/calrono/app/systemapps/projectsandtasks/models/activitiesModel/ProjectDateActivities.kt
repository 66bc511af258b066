/*
 * Models one logged change to project or task dates, with its actor, device, project and task,
 * plus old and new start and end timestamps; defaults on every property give Firestore the
 * no-argument constructor it maps into.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class ProjectDateActivities(
    var action: String? = null,
    var component: String? = null,
    @ServerTimestamp var createdDate: Timestamp? = null,
    var deviceInfo: DeviceInfo? = DeviceInfo(),
    @ServerTimestamp var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var module: String? = null,
    var project: Project? = Project(),
    var user: User? = User(),
    var data : Data? = Data(),
    var task: Task? = Task()
) {
    data class Data(
        var newValue: NewValue? = NewValue(),
        var oldValue: OldValue? = OldValue()
    ){
        data class NewValue(
            var endDate: Timestamp? = null,
            var startDate: Timestamp? = null
        )

        data class OldValue(
            var endDate: Timestamp? = null,
            var startDate: Timestamp? = null
        )
    }
}
