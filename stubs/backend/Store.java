// Stand-in for the backend's database: named collections of JSON objects, in memory, shared by the parts' routes.
package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Objects are kept in insertion order per collection and handed out as copies, so a caller's
 * changes reach the store only through update(). Every object has a string "_id".
 */
public class Store {

    private final Map<String, List<JSONObject>> collections = new LinkedHashMap<>();
    private final Map<String, Long> modified = new LinkedHashMap<>();
    private long counter;
    private long changes;

    /** Stores a copy of the object, giving it a new "_id" when it has none; returns the stored copy. */
    public synchronized JSONObject insert(String collection, JSONObject object) {
        JSONObject copy = copy(object);
        if (copy.optString("_id").isEmpty()) {
            StubServer.put(copy, "_id", newId());
        }
        items(collection).add(copy);
        touch(collection);
        return copy(copy);
    }

    /** A new id in the backend's style: 24 hex digits. */
    public synchronized String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    public synchronized JSONArray list(String collection) {
        return list(collection, o -> true);
    }

    public synchronized JSONArray list(String collection, Predicate<JSONObject> filter) {
        JSONArray result = new JSONArray();
        for (JSONObject o : items(collection)) {
            if (filter.test(o)) result.put(copy(o));
        }
        return result;
    }

    public synchronized int count(String collection, Predicate<JSONObject> filter) {
        return list(collection, filter).length();
    }

    /** The object with this "_id", or null. */
    public synchronized JSONObject find(String collection, String id) {
        return findBy(collection, "_id", id);
    }

    /** The first object whose key has this value (compared as strings), or null. */
    public synchronized JSONObject findBy(String collection, String key, Object value) {
        for (JSONObject o : items(collection)) {
            if (o.has(key) && String.valueOf(value).equals(o.optString(key))) return copy(o);
        }
        return null;
    }

    /** Puts the given fields into the object with this "_id"; returns the updated copy, or null when there is none. */
    public synchronized JSONObject update(String collection, String id, JSONObject fields) {
        for (JSONObject o : items(collection)) {
            if (o.optString("_id").equals(id)) {
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!key.equals("_id")) StubServer.put(o, key, fields.opt(key));
                }
                touch(collection);
                return copy(o);
            }
        }
        return null;
    }

    /** Removes the object with this "_id"; true when there was one. */
    public synchronized boolean delete(String collection, String id) {
        boolean removed = items(collection).removeIf(o -> o.optString("_id").equals(id));
        if (removed) touch(collection);
        return removed;
    }

    /** A number that grows with each change of the collection (0 when it never changed). */
    public synchronized long modified(String collection) {
        return modified.getOrDefault(collection, 0L);
    }

    private void touch(String collection) {
        modified.put(collection, ++changes);
    }

    private List<JSONObject> items(String collection) {
        return collections.computeIfAbsent(collection, c -> new ArrayList<>());
    }

    private static JSONObject copy(JSONObject object) {
        return StubServer.parse(object.toString());
    }
}
