/*
 * Base for the report-list sources, which share a context, an account id and a paging offset.
 * Subclasses override load for a first load, refresh for further pages, and fetch for the request
 * itself. The base load and refresh do nothing, so they call back only where a subclass overrides
 * them.
 */
package mobi.calrono.appsv2.reportloader;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DataSource {
    /**
     * Row offset of the next page. LocalDataSource advances it by 10 for each read, and
     * resetOffset sets it back to 0.
     */
    int offset = 0;
    Context context;
    String accountId;

    DataSource(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
    }

    public void resetOffset() { offset = 0; }

    public void load(JSONObject filters, boolean loadCached, LoadCallback callback) {}

    public void refresh(String appId, JSONObject scrollReq, LoadCallback callback) {}
    public abstract void  fetch(JSONObject filters, JSONObject filter, String requestedView,
                      JSONObject dropdown,
                      String searchText,
                      JSONArray nodes,
                      String sequenceId,
                      LoadCallback callback);
}
