package mobi.calrono.app.network;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import retrofit2.b;
import retrofit2.d_2;
import retrofit2.p;

/**
 * Wraps a Retrofit call and moves every result onto callbackExecutor. Each outcome maps to one of
 * the four Callback methods.
 */
class ExecutorCall<T> implements MyCall<T> {
    private final b<T> delegate;
    private final Executor callbackExecutor;

    ExecutorCall(b<T> delegate, Executor callbackExecutor) {
        this.delegate = delegate;
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public MyCall<T> clone() {
        // Clones the delegate too, because a Retrofit call can be run only once.
        return new ExecutorCall<>(delegate.clone(), callbackExecutor);
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public boolean isExecuted() {
        return delegate.e();
    }

    @Override
    public void enqueue(Callback<T> callback) {
        delegate.u0(new d_2<T>() {
            @Override
            public void a(b<T> call, Throwable t) {
                callbackExecutor.execute(() -> {
                    if (call.e()) {
                        return;
                    }
                    // Timeouts and lost connectivity arrive as IOException. Other throwables, such
                    // as conversion failures, go to onFailure.
                    if (t instanceof IOException) {
                        callback.onNetworkError((IOException) t);
                    } else {
                        callback.onFailure(t);
                    }
                });
            }

            @Override
            public void b(b<T> call, final p<T> response) {
                callbackExecutor.execute(() -> {
                    // Only an exact 200 with a non-null body counts as success. A 201, a 204, or a
                    // 200 with an empty body goes to onError.
                    if(response.b()==200 && response.a()!=null) {
                        callback.onSuccess(response.a());
                    }else {
                        // Read the "error" field from the error body, if any
                        JSONObject jObjError = new JSONObject();
                        // Reading or parsing failures are swallowed and the empty object is kept.
                        // onError then gets an empty string, and it still runs.
                        try {
                            jObjError = new JSONObject(response.d().j());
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
