/*
 * Receives a paged sync's per-page, finished and error reports as JSON.
 */
package mobi.calrono.app.sync;

import org.json.JSONObject;

public interface PagedSyncCallback {
    public void onPageLoaded(JSONObject response);
    public void onSyncFinished(JSONObject response);
    public void onSyncError(JSONObject response);
}
