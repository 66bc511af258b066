/*
 * A cancellable async request whose outcome goes to a four-way Callback.
 */
package mobi.calrono.app.network;

public interface MyCall<T> {
    void cancel();

    boolean isExecuted();

    void enqueue(Callback<T> callback);
}
