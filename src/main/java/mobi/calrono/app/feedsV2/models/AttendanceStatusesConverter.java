/*
 * Turns a list of AttendanceStatuses into a JSON string with Gson and back again. Null passes
 * through as null.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public class AttendanceStatusesConverter {
    public String fromArray(List<AttendanceStatuses> o) {
        if (o == null) {
            return null;
        }
        // The TypeToken records List<AttendanceStatuses> so that fromJson yields typed elements.
        Type type = new com.google.gson.reflect.TypeToken<List<AttendanceStatuses>>(){}.getType();
        return new Gson().toJson(o, type);

    }

    public List<AttendanceStatuses> toStatusList(String o) {
        if (o == null) {
            return null;
        }
        Type type = new com.google.gson.reflect.TypeToken<List<AttendanceStatuses>>(){}.getType();
        return (List<AttendanceStatuses>) new Gson().fromJson(o, type);
    }
}
