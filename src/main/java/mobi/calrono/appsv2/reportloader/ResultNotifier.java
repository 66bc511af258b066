package mobi.calrono.appsv2.reportloader;

import org.json.JSONArray;

/**
 * Hands reports that a source loaded from its cache to the same callback that shows fresh ones.
 */
public class ResultNotifier {
    public static void dispatch(LoadCallback callback, JSONArray data, boolean isCache) {
        callback.onRefreshed(data);
    }
}
