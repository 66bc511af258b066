package mobi.calrono.appsv2;

/**
 * Hears a download: notifyIndex with the percentage done, then notifyResult with whether it
 * worked and the file's path.
 */
public interface FeedCallback {
    void notifyResult(boolean success, String message);

    void notifyIndex(int position);
}
