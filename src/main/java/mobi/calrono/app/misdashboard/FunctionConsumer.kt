/*
 * Wraps a Kotlin lambda as an RxJava Consumer so subscribe can take it.
 */
package mobi.calrono.app.misdashboard

import io.reactivex.functions.Consumer

internal class FunctionConsumer<T>(
    private val callback: (T) -> Unit
) : Consumer<T> {

    override fun accept(t: T) {
        callback(t)
    }
}
