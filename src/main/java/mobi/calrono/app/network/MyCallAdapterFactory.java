/*
 * Retrofit asks this factory about each ApiService method, and it claims only MyCall<T> return
 * types, wrapping those calls in an ExecutorCall.
 */
package mobi.calrono.app.network;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

// Adapts Retrofit calls to MyCall, delivering callbacks on the main thread.
public class MyCallAdapterFactory extends CallAdapter.Factory {

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Returning null lets Retrofit try the next registered factory, so Single and Call methods
        // fall through.
        if (getRawType(returnType) != MyCall.class) return null;

        // A raw MyCall gives the converter no body type, so such a method is rejected once
        // Retrofit processes it.
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("MyCall must have generic type (e.g., MyCall<ResponseBody>)");
        }

        // For MyCall<ApiDropdownResponse> this yields ApiDropdownResponse, the type Gson converts
        // the body to; a wildcard resolves to its upper bound.
        Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
        Executor callbackExecutor = new MainThreadExecutor();

        return new ExecutorCallAdapter<>(responseType, callbackExecutor);
    }

    private static final class ExecutorCallAdapter<R> implements CallAdapter<R, MyCall<R>> {
        private final Type responseType;
        private final Executor callbackExecutor;

        ExecutorCallAdapter(Type responseType, Executor callbackExecutor) {
            this.responseType = responseType;
            this.callbackExecutor = callbackExecutor;
        }

        @Override
        public Type responseType() {
            return responseType;
        }

        @Override
        public MyCall<R> adapt(Call<R> call) {
            return new ExecutorCall<>(call, callbackExecutor);
        }
    }
}
