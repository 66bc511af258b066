/*
 * Adapts a TaskCallback to an RxJava error Consumer, forwarding each received Throwable to
 * onError.
 */
package mobi.calrono.app.util

import io.reactivex.functions.Consumer

/**
 * Small wrapper for executing [TaskCallback.onError]
 */
internal class ErrorConsumer(private val async: TaskCallback<*, *>) : Consumer<Throwable> {

    override fun accept(value: Throwable) {
        async.onError(value)
    }
}
