/*
 * Hooks for a job: produce T from V arguments, then handle result or error.
 */
package mobi.calrono.app.util;

public interface TaskCallback<T, V> {
    T runInBackground(V... params);
    void onResult(T result);
    void onError(Throwable throwable);
}
