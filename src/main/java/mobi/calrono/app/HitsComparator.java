/*
 * Orders JSON objects by ascending "hits", where a missing value counts as 0, and breaks ties with
 * a case-insensitive comparison of "appname".
 */
package mobi.calrono.app;

import java.util.Comparator;

import org.json.JSONObject;

public class HitsComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject o1, JSONObject o2) {

        if (o1.optInt("hits") == o2.optInt("hits")) {
            return o1.optString("appname").compareToIgnoreCase(o2.optString("appname"));
        }
        return o1.optInt("hits") - o2.optInt("hits");
    }

}
