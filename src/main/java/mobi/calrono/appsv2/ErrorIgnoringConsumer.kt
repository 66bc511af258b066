/*
 * A shared Rx error consumer that discards every throwable, so a failed stream does nothing.
 */
package mobi.calrono.appsv2

import io.reactivex.functions.Consumer

internal class ErrorIgnoringConsumer : Consumer<Throwable?> {
    override fun accept(throwable: Throwable?) {
    }

    companion object {
        private val instance: ErrorIgnoringConsumer? = ErrorIgnoringConsumer()
        fun getInstance(): ErrorIgnoringConsumer? {
            return instance
        }
    }
}
