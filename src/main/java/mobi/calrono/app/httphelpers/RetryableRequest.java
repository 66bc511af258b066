package mobi.calrono.app.httphelpers;

import android.os.AsyncTask;

/**
 * A request that can be rerun after token renewal. Since an AsyncTask runs once, retry and
 * createTask must produce a new task.
 */
public interface RetryableRequest {
	public void retry();
	public String getUrl();
	public String getRequestData();
	public AsyncTask createTask();
}
