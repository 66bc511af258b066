/*
 * Holds a channel query string with a getter and setter, plus refreshing and initialized flags
 * that nothing in this class reads.
 */
package mobi.calrono.app.feedsV2;

import org.json.JSONArray;

public class ChannelFilter {

    boolean refreshing;

    boolean initialized = false;

    String query;

    public ChannelFilter() {

    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setTags(JSONArray jsonArray) {

    }
}
