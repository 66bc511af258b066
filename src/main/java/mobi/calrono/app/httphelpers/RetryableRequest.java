package mobi.calrono.app.httphelpers;

/**
 * A request that can be rerun after token renewal. Since an AsyncTask runs once, retry must
 * produce a new task.
 */
public interface RetryableRequest {
	public void retry();
	public String getUrl();
	public String getRequestData();
}
