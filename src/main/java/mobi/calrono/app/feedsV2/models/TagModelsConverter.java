package mobi.calrono.app.feedsV2.models;

import java.lang.reflect.Type;
import java.util.List;

public class TagModelsConverter {

    /**
     * To get a basic type info on generic type,we are using TypeToken.
     * TypeToken is a thin class that statically binds the embedded type to parse
     * from a JSON string.
     */

    public List<UserTagModel> fromTagList(String value) {
        if (value == null) {
            return (List<UserTagModel>) null;
        } else {
            Type type = (new com.google.gson.reflect.TypeToken<List<UserTagModel>>() {
            }).getType();
            return (List<UserTagModel>) (new com.google.gson.Gson()).fromJson(value, type);
        }
    }


    /**
     * Null returns null without any serialising.
     */
    public String toTagList(List<UserTagModel> list) {
        if (list == null) {
            return null;
        } else {
            Type type = (new com.google.gson.reflect.TypeToken<List<UserTagModel>>() {
            }).getType();
            return (new com.google.gson.Gson()).toJson(list, type);
        }
    }

}
