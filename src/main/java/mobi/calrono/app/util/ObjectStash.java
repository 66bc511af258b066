package mobi.calrono.app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects too large for an Intent from one screen to the next: the sender puts them under a
 * UUID that it passes as an extra, the receiver takes them out.
 */
public class ObjectStash {

    static final Map<String, Object> objects = new HashMap<>();

    public static synchronized void put(String key, Object value) {
        objects.put(key, value);
    }

    public static synchronized Object take(String key) {
        return objects.remove(key);
    }
}
