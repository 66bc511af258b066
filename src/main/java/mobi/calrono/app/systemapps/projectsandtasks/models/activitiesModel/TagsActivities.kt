/*
 * Records a tag change on a project as a Firestore document, with the changed tag ids split into
 * added and removed, plus each tag's id and name.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults let Firestore use the no-argument constructor; createdDate and lastUpdated left null
 * get server time on write.
 */
data class TagsActivities (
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
    var tags: List<String>? = emptyList(),// tag documentid

    ) {
    /**
     * The added and removed lists hold tag ids, while tagsDetails pairs each id with a name.
     */
    data class Data(
        var added: List<String>? = emptyList(),
        var removed: List<String>? = emptyList(),
        var tagsDetails: List<TagsDetail>? = emptyList()
    ) {
        data class TagsDetail(
            var id: String? = null, //tag documentid
            var name: String? = null
        )
    }
}
