/*
 * Declares a single conversion from any object into a JSON array.
 */
package mobi.calrono.app.feeds;

import org.json.JSONArray;

public interface FeedJsonConverter {
    JSONArray convert(Object object);
}
