/*
 * Adapts a TaskCallback and fixed arguments to Callable, and call() spreads them into
 * runInBackground.
 */
package mobi.calrono.app.util

import java.util.concurrent.Callable

/**
 * Small wrapper for executing [TaskCallback.runInBackground]
 */
internal class AsyncCall<T, V>(
    private val async: TaskCallback<T, V>,
    private val params: Array<out V>
) : Callable<T> {

    override fun call(): T {
        return async.runInBackground(*params)
    }
}
