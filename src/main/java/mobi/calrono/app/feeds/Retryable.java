/*
 * Lets a failed operation start another attempt of itself.
 */
package mobi.calrono.app.feeds;

public interface Retryable {
    void retry();
}
