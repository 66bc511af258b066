package mobi.calrono.app.feedsV2;

import com.google.gson.e_2;
import com.google.gson.u.a;

import java.lang.reflect.Type;
import java.util.List;

import mobi.calrono.app.feedsV2.models.UpdateProfileFieldsModel;

/**
 * Converts profile field lists to and from JSON. Null in gives null out, in both directions.
 */
public class ProfileFieldsConverter {
    public String toJson(List<UpdateProfileFieldsModel> fields) {
        if (fields == null)
            return null;
        e_2 gson = new e_2();
        // The anonymous subclass keeps List<UpdateProfileFieldsModel> at runtime, so the element
        // type is not lost to erasure.
        Type type = new a<List<UpdateProfileFieldsModel>>() {}.getType();
        return gson.u(fields, type);
    }

    public List<UpdateProfileFieldsModel> fromJson(String fields) {
        if (fields == null)
            return null;
        e_2 gson = new e_2();
        Type type = new a<List<UpdateProfileFieldsModel>>() {}.getType();
        return gson.l(fields, type);
    }
}
