/*
 * Callback invoked with the chosen attendee and the status string picked for them.
 */
package mobi.calrono.app.eventAttendace;

import mobi.calrono.app.eventAttendace.models.AttendanceUser;

public interface AttendeeSelectListener {

    void onAttendeeSelected(AttendanceUser user, String status);
}
