/*
 * Holds the single id field used as attendance user parameters.
 */
package mobi.calrono.app.eventAttendace.models

data class AttendanceUserParams(
    var id: String,

)
