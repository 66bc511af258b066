package mobi.calrono.app.util;

/**
 * A TaskCallback whose background work is written as doWork.
 */
public abstract class BackgroundTask<T, V> implements TaskCallback<T, V> {

    public abstract T doWork(V... params);

    @Override
    public T runInBackground(V... params) {
        return doWork(params);
    }
}
