/*
 * Callback that receives a sync result as JSON text.
 */
package mobi.calrono.app.sync;

public interface SyncCallback {
    void onResult(String jsonData);
}
