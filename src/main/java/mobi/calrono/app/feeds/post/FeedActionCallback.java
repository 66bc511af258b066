/*
 * Callback that reports whether a feed action succeeded, with a message.
 */
package mobi.calrono.app.feeds.post;

public interface FeedActionCallback {
    void onComplete(boolean success, String message);
}
