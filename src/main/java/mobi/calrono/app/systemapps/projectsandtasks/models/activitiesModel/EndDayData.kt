/*
 * Holds a before and after Firebase Timestamp pair for a change.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp

data class EndDayData(
    var newValue: Timestamp? = null,
    var oldValue: Timestamp? = null
)
