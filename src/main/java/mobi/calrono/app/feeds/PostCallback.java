package mobi.calrono.app.feeds;

/**
 * Receives the body and HTTP status code of a finished server request, on the UI thread.
 */
public interface PostCallback {
    void onResult(String result, int statusCode);
}
