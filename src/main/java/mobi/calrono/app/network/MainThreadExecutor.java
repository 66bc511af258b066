/*
 * Runs each task later on the Android main thread by posting it to a Handler on the main Looper.
 */
package mobi.calrono.app.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable r) {
        handler.post(r);
    }
}
