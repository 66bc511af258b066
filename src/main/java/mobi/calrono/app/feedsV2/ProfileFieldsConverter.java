/*
 * Turns a list of UpdateProfileFieldsModel into a JSON string and back with Gson. Null maps to
 * null in both directions. The TypeToken keeps the element type, so fromJson builds
 * UpdateProfileFieldsModel objects rather than generic maps.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import mobi.calrono.app.feedsV2.models.UpdateProfileFieldsModel;

public class ProfileFieldsConverter {
    public String toJson(List<UpdateProfileFieldsModel> fields) {
        if (fields == null)
            return null;
        Gson gson = new Gson();
        Type type = new TypeToken<List<UpdateProfileFieldsModel>>() {}.getType();
        return gson.toJson(fields, type);
    }

    public List<UpdateProfileFieldsModel> fromJson(String fields) {
        if (fields == null)
            return null;
        Gson gson = new Gson();
        Type type = new TypeToken<List<UpdateProfileFieldsModel>>() {}.getType();
        return gson.fromJson(fields, type);
    }
}
