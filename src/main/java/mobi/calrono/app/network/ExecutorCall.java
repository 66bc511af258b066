/*
 * Wraps a Retrofit Call so each outcome is handed to the app's Callback on a chosen Executor,
 * which is the main thread when MyCallAdapterFactory builds it. Transport and conversion errors
 * split into network IOExceptions and other failures. A response with status 200 and a body
 * succeeds, and every other response is reduced to the server's error message.
 */
package mobi.calrono.app.network;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

class ExecutorCall<T> implements MyCall<T> {
    private final Call<T> delegate;
    private final Executor callbackExecutor;

    ExecutorCall(Call<T> delegate, Executor callbackExecutor) {
        this.delegate = delegate;
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public MyCall<T> clone() {
        return new ExecutorCall<>(delegate.clone(), callbackExecutor);
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public boolean isExecuted() {
        return delegate.isExecuted();
    }

    @Override
    public void enqueue(Callback<T> callback) {
        delegate.enqueue(new retrofit2.Callback<T>() {
            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callbackExecutor.execute(() -> {
                    // A canceled call reports nothing here, so a caller that cancels gets no
                    // callback; this check sits only on the failure path.
                    if (call.isCanceled()) {
                        return;
                    }
                    if (t instanceof IOException) {
                        callback.onNetworkError((IOException) t);
                    } else {
                        callback.onFailure(t);
                    }
                });
            }

            @Override
            public void onResponse(Call<T> call, final Response<T> response) {
                callbackExecutor.execute(() -> {
                    // Only exactly 200 counts as success, so 201, 204 or a 200 without a body all
                    // go to onError.
                    if(response.code()==200 && response.body()!=null) {
                        callback.onSuccess(response.body());
                    }else {
                        // Read the "error" field from the error body, if any
                        JSONObject jObjError = new JSONObject();
                        try {
                            // If there is no error body or it is not JSON, the exception is
                            // printed and the empty object stays, so onError still runs, just
                            // without a message.
                            jObjError = new JSONObject(response.errorBody().string());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String errorMessage = jObjError.optString("error");
                        callback.onError(errorMessage);
                    }
                });
            }
        });
    }
}
