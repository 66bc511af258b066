/*
 * Turns a List of String into a JSON array string and back with Gson. Null input gives null in
 * both directions. The TypeToken tells Gson the list's element type.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class StringListConverter {
    public String toJson(List<String> socials) {
        if (socials == null)
            return null;
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {}.getType();
        return gson.toJson(socials, type);
    }

    public List<String> fromJson(String socials) {
        if (socials == null)
            return null;
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {}.getType();
        return gson.fromJson(socials, type);
    }
}
