/*
 * Callback for a finished request, receiving the response text, the HTTP status code and the URL.
 */
package mobi.calrono.app.leavemanagement;

public interface ResultListener {
    void onResult(String response, int statusCode, String url);
}
