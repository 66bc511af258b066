/*
 * Receives one of four outcomes per request, chosen by ExecutorCall.
 */
package mobi.calrono.app.network;

import java.io.IOException;

public interface Callback<T> {
    void onNetworkError(IOException e);

    void onFailure(Throwable t);

    void onError(String e);

    void onSuccess(T data);
}
