/*
 * Registers a GCM token by sending payloadKey to the server's gcm registration path through the
 * request flow it inherits. A retry builds a fresh task with attempt raised by one, because an
 * AsyncTask instance runs only once.
 */
package mobi.calrono.app.httphelpers;

import android.content.Context;
import android.os.AsyncTask;

import mobi.calrono.app.helpers.AppConstants;

public class GcmRequestTask extends NetworkRequestTask {

	public GcmRequestTask(Context context, int attempt, String payload) {
		super(context, attempt, payload);
	}

	private String gcmEndpoint = AppConstants.baseUrl
			+ "gcm"
			+ AppConstants.registerGcmTokenPath;

	@Override
	public String getUrl() {
		return gcmEndpoint;
	}

	@Override
	public AsyncTask createTask() {
		return new GcmRequestTask(context, attempt, payloadKey);
	}

	@Override
	public String getRequestData() {
		return payloadKey;
	}

	@Override
	protected void onRetry() {
		GcmRequestTask task = new GcmRequestTask(context, attempt + 1, payloadKey);
		task.execute(gcmEndpoint, payloadKey);
	}

}
