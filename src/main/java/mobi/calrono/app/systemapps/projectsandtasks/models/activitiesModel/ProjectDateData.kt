/*
 * Holds a before-and-after pair of start and end timestamps, with every field nullable and
 * defaulted so Firestore can map documents into it.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp

data class ProjectDateData(
    var newValue: NewValue? = NewValue(),
    var oldValue: OldValue? = OldValue()
) {
    data class NewValue(
        var endDate: Timestamp? = null,
        var startDate: Timestamp? = null
    )

    data class OldValue(
        var endDate: Timestamp? = null,
        var startDate: Timestamp? = null
    )
}
