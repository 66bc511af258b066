package mobi.calrono.app.feeds;

import android.content.Context;

import mobi.calrono.app.leavemanagement.ResultListener;

/**
 * Sends one request given as {"url": ..., "data": ...}: GET when requestMode is 1, POST of the data
 * as "bulkData" when it is 2, with the account's auth headers. The body and status code go to the
 * callback (none for fire-and-forget requests); a token error renews the token and reruns the
 * request, or logs out, as HttpRequestTask does.
 */
public class PostToServerTask extends HttpRequestTask {

    public PostToServerTask(Context context, int requestMode) {
        super(context, null, requestMode);
    }

    public PostToServerTask(Context context, int requestMode, String accountId) {
        super(context, null, requestMode, accountId);
    }

    public PostToServerTask(Context context, PostCallback callback, int requestMode) {
        super(context, callback, requestMode);
    }

    public PostToServerTask(Context context, PostCallback callback, int requestMode, String accountId) {
        super(context, callback, requestMode, accountId);
    }

    /**
     * The listener also gets back the id of the record that the request is about.
     */
    public PostToServerTask(Context context, final ResultListener listener, int requestMode, final String id, String accountId) {
        super(context, (response, statusCode) -> listener.onResult(response, statusCode, id), requestMode, accountId);
    }
}
