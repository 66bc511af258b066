/*
 * Turns a list of AttendanceOwners into a JSON string with Gson and back again. Null passes
 * through as null.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public class AttendanceOwnersConverter {
    public String fromArray(List<AttendanceOwners> o) {
        if (o == null) {
            return null;
        }
        // The TypeToken records List<AttendanceOwners> so that Gson produces typed elements when
        // reading.
        Type type = new com.google.gson.reflect.TypeToken<List<AttendanceOwners>>(){}.getType();
        return new Gson().toJson(o, type);
    }

    public List<AttendanceOwners> toAttendanceOwnersList(String o) {
        if (o == null) {
            return null;
        }
        Type type = new com.google.gson.reflect.TypeToken<List<AttendanceOwners>>(){}.getType();
        return (List<AttendanceOwners>) new Gson().fromJson(o, type);
    }

}
