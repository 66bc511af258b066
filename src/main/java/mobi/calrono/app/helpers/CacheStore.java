/*
 * Reads and writes values through per-type in-memory maps backed by the persistent string store in
 * CalronoHelper. get looks in the map for the requested CacheType. On a miss it loads the stored
 * text, parses it for that type and fills the map. put writes the text to the store first and then
 * caches the original object in the map chosen by its runtime type. remove drops a key from the
 * store and from every map, while clearAll empties only the maps, so stored values are reloaded
 * later.
 */
package mobi.calrono.app.helpers;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static per-type HashMaps sit in front of the string store behind CalronoHelper. Values are
 * stored as toString() text and parsed again on read. The maps have no locking, so they must be
 * used from one thread at a time.
 */
public class CacheStore {
    /*
    Holds references to all we have got from the
    store as JSON
     */

    static Map<String, String> stringCache = new HashMap<String, String>();
    /**
     * The maps hold the objects themselves, so a caller that changes a returned JSONObject or
     * JSONArray changes the cached copy too, but not the stored text.
     */
    static Map<String, JSONObject> jsonObjectCache = new HashMap<String, JSONObject>();
    private static Map<String, Integer> integerCache = new HashMap<String, Integer>();
    static Map<String, JSONArray> jsonArrayCache = new HashMap<String, JSONArray>();
    static Map<String, Boolean> booleanCache = new HashMap<String, Boolean>();

    /*
    Remove the cached copies of the object (including the one in store)
     */
    public static void remove(Context ctx,String key){
        // The store entry goes first, then every map, since the type a key was cached under is not
        // tracked and any map may hold it.
        CalronoHelper.removeStoreKey(ctx,key);
        integerCache.remove(key);
        stringCache.remove(key);
        jsonObjectCache.remove(key);
        jsonArrayCache.remove(key);
        booleanCache.remove(key);
    }

    // resets all cached values
    static void clearAll() {
        // Only memory is reset; the next get for each key reads the store again.
        stringCache.clear();
        integerCache.clear();
        jsonObjectCache.clear();
        jsonArrayCache.clear();
        booleanCache.clear();

    }

    public static Object get(Context ctx, String key, CacheType type) {
        /*
        get the value from the in memory storage.
        if unsuccessful, fetch from shared preferences
         */
        Object val;

        Log.d("vendor", type.toString());

        switch (type) {
            case STRING:
                // Each null check recreates a map that was set to null. The fields start as empty
                // maps.
                if (stringCache == null) {
                    stringCache = new HashMap<>();

                }
                val = stringCache.get(key);
                break;
            case INTEGER:
                if (integerCache == null) {
                    integerCache = new HashMap<>();
                }
                val = integerCache.get(key);
                break;
            case JSONOBJ:
                if (jsonObjectCache == null) {
                    jsonObjectCache = new HashMap<>();
                }
                val = jsonObjectCache.get(key);
                break;
            case JSONARRAY:
                if (jsonArrayCache == null) {
                    jsonArrayCache = new HashMap<>();
                }
                val = jsonArrayCache.get(key);
                break;
            case BOOLEAN:
                if (booleanCache == null) {
                    booleanCache = new HashMap<>();
                }
                val = booleanCache.get(key);

                Log.d("vendor", "val -> " + val + "type(val)");
                break;
            default:
                val = null;
        }
        // A null from the map means either no entry or a cached null, and both cases fall through
        // to the store.
        if (val == null) {
            // cache miss
            Log.d("vendor", "val is NULL");
            Object stored;
            switch (type) {
                case INTEGER:
                    // The value is stored as text and parsed here: "42" gives 42, which is then
                    // cached. Non-numeric text throws NumberFormatException.
                    stored = CalronoHelper.getStoreString(ctx, key);

                    // A missing key returns null without caching, so the store is read again on
                    // the next call.
                    if (stored == null) return null;

                    Integer intVal = Integer.parseInt((String) stored);
                    // put in cache
                    if (stored != null) {
                        integerCache.put(key, Integer.parseInt((String) stored));
                    }
                    return intVal;
                case STRING:
                    // STRING caches only non-null store values.
                    val = CalronoHelper.getStoreString(ctx, key);
                    if (val != null) {
                        stringCache.put(key, (String) val);
                    }
                    break;
                case JSONOBJ:
                    val = CalronoHelper.getStoreString(ctx, key);
                    if (val != null) {
                        val = CalronoHelper.parseJson((String) val);
                    }
                    // The parsed result is cached even when it is null. Because null counts as a
                    // miss, later calls still go back to the store.
                    jsonObjectCache.put(key, (JSONObject) val);
                    break;
                case JSONARRAY:
                    val = CalronoHelper.getStoreString(ctx, key);
                    if (val != null) {
                        val = CalronoHelper.parseJsonArray((String) val);
                    }
                    jsonArrayCache.put(key, (JSONArray) val);
                    break;
                case BOOLEAN:
                    stored = CalronoHelper.getStoreString(ctx, key);
                    Log.d("vendor", "val getFromStore -> " + stored + "type(val)");
                    // Boolean.parseBoolean gives true only for "true" in any case and false for
                    // anything else, so "TRUE" gives true and a missing key gives false. Only
                    // non-null text is cached.
                    Boolean boolVal = Boolean.parseBoolean((String) stored);
                    if (stored != null) {
                        booleanCache.put(key, Boolean.parseBoolean((String) stored));
                    }
                    return boolVal;
                default:
                    break;
            }
        }
        // For STRING, JSONOBJ and JSONARRAY, val now holds the store result, which may be null.
        return val;
    }

    /* Proxy methods */
    public static void put(Context ctx, String key, Object data) {
        // put onto store
        CalronoHelper.saveStoreString(ctx, key, data.toString());

        // put onto cache
        if (data instanceof String) {
            // Reached only after the store write. data.toString() has already thrown for null
            // data, so no null gets this far.
            if (stringCache == null) {
                stringCache = new HashMap<String, String>();
            }
            stringCache.put(key, (String) data);
        } else if (data instanceof JSONObject) {
            if (jsonObjectCache == null) {
                jsonObjectCache = new HashMap<String, JSONObject>();
            }
            jsonObjectCache.put(key, (JSONObject) data);
        } else if (data instanceof Integer) {
            if (integerCache == null) {
                integerCache = new HashMap<String, Integer>();
            }
            integerCache.put(key, (Integer) data);
        } else if (data instanceof Boolean) {
            if (integerCache == null) {
                booleanCache = new HashMap<String, Boolean>();
            }
            booleanCache.put(key, (Boolean) data);
        } else {
            // Any type other than String, JSONObject, Integer or Boolean lands here and is cast to
            // JSONArray. A Long, for example, is saved to the store and then fails the cast with
            // ClassCastException.
            if (jsonArrayCache == null) {
                jsonArrayCache = new HashMap<String, JSONArray>();
            }
            jsonArrayCache.put(key, (JSONArray) data);
        }
    }

    public static String getString(Context ctx, String key) {
        return (String) get(ctx, key, CacheType.STRING);
    }

    public static JSONArray getJsonArray(Context ctx, String key) {
        return (JSONArray) get(ctx, key, CacheType.JSONARRAY);
    }

    public static JSONObject getJsonObject(Context ctx, String key) {
        return (JSONObject) get(ctx, key, CacheType.JSONOBJ);
    }

    public static String getCurrentAccountId(Context ctx) {
        return getString(ctx, "currentAccountId");
    }

    public static JSONArray getAccountDetails(Context ctx) {
        return getJsonArray(ctx, "accountDetails");
    }

    /**
     * The key is "userDetails_" followed by the current account id read through the cache. With no
     * current account, the key ends in "null".
     */
    public static void putUserDetails(Context ctx, JSONObject userDetails) {
        /* Saves user details into the current account id */
        put(ctx, "userDetails_" + getString(ctx, "currentAccountId"), userDetails);
    }

}
