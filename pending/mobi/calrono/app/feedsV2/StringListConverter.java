package mobi.calrono.app.feedsV2;

import com.google.gson.e_2;
import com.google.gson.u.a;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Converts string lists to and from JSON. Null in gives null out, in both directions.
 */
public class StringListConverter {
    public String toJson(List<String> socials) {
        if (socials == null)
            return null;
        e_2 gson = new e_2();
        // The anonymous subclass keeps List<String> as the runtime type for Gson.
        Type type = new a<List<String>>() {}.getType();
        return gson.u(socials, type);
    }

    public List<String> fromJson(String socials) {
        if (socials == null)
            return null;
        e_2 gson = new e_2();
        Type type = new a<List<String>>() {}.getType();
        return gson.l(socials, type);
    }
}
