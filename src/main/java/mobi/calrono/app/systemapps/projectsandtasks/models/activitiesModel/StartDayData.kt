/*
 * Pair of nullable Firestore timestamps, new and old, both defaulting to null.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp

data class StartDayData(
    var newValue: Timestamp? = null,
    var oldValue: Timestamp? = null
)
