/*
 * Maps a checklist Firestore document: documentId comes from the document path, a null createdDate
 * is filled with server time on write, unknown stored fields are skipped, and version stays "2.0"
 * when absent.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class Checklists(
    @DocumentId
    var documentId: String? = null,
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    var creator: Creator? = Creator(),
    var deleted: Boolean? = null,
    var name: String? = null,
    var status: String? = null,
    var version : String? = "2.0"

) {
    /**
     * This nested type is separate from the top-level Creator model and has no Parcelable support.
     */
    @IgnoreExtraProperties
    data class Creator(
        var id: String? = null,
        var name: String? = null,
        var photoUrl: String? = null
    )
}
