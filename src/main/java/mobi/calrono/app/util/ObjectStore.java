package mobi.calrono.app.util;

/**
 * Reads an object that a screen put into ObjectStash, leaving it there for a recreated screen.
 */
public class ObjectStore {

    public static Object get(String key) {
        synchronized (ObjectStash.class) {
            return ObjectStash.objects.get(key);
        }
    }
}
