/*
 * Adapts a TaskCallback to an RxJava success Consumer, handing each emitted value to onResult.
 */
package mobi.calrono.app.util

import io.reactivex.functions.Consumer

/**
 * Small wrapper for executing [TaskCallback.onResult]
 */
internal class ResultConsumer<T>(private val async: TaskCallback<T, *>) : Consumer<T> {

    override fun accept(value: T) {
        async.onResult(value)
    }
}
