/*
 * Mutable set of options for one feed request. The constructor fixes value and type, setters fill
 * in the rest, and getters read them back. FeedsRequest uses type, key, value and url to build the
 * JSON it sends. Fields are package-private, so classes in this package can also read or write
 * them directly.
 */
package mobi.calrono.app.feedsV2;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedRequestParams {


    public void setUrl(String url) {
        this.url = url;
    }

    public void setPlaceholder(String s) {
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSeqId(String uid) {
        this.seqId = uid;
    }


    public void setRefresh(boolean b) {
        refresh = b;
    }

    public void setExtraKey(String extraKey) {
        this.extraKey = extraKey;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setItems(JSONArray jsonArray) {
        this.items = jsonArray;
    }

    public String getSeqId() {
        return seqId;
    }

    public String getValue() {
        return value;
    }

    public String getNextPage() {
        return nextPage;
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Nothing in this class assigns body, so it stays null unless code in the same package sets
     * the field directly.
     */
    public JSONObject getBody() {
        return body;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getKey() {
        return key;
    }

    public String getExtraKey() {
        return extraKey;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    boolean refresh;
    String url;
    String key;
    String extraKey;
    String value;
    String sortOrder;
    String type;
    JSONArray items;
    String seqId;
    String nextPage;
    JSONObject body;

    /**
     * Only value and type are set here. Other references stay null and refresh stays false until
     * their setters run, and value can only be given at this point.
     */
    public FeedRequestParams(String value, String type) {
        this.value = value;
        this.type = type;
    }
}
