package mobi.calrono.app.feedsV2.models;

import com.google.gson.e_2;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Converts attendance owner lists to JSON text and back. Null in either direction returns null.
 */
public class AttendanceOwnersConverter {
    public String fromArray(List<AttendanceOwners> o) {
        if (o == null) {
            return null;
        }
        // The anonymous subclass preserves List<AttendanceOwners> past erasure.
        Type type = new com.google.gson.u.a<List<AttendanceOwners>>(){}.getType();
        return new e_2().u(o, type);
    }

    public List<AttendanceOwners> toAttendanceOwnersList(String o) {
        if (o == null) {
            return null;
        }
        Type type = new com.google.gson.u.a<List<AttendanceOwners>>(){}.getType();
        return (List<AttendanceOwners>) new e_2().l(o, type);
    }

}
