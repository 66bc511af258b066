package mobi.calrono.app.util

import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs a [TaskCallback] through RxJava and hands its result or error back to it.
 */
class AsyncRunner {

    /**
     * Holds only the most recent subscription; a second execute replaces the reference.
     */
    private var disposable: Disposable? = null

    /**
     * Executes task and return result to passed callback
     *
     * @param async Async task callback
     * @param params Params
     */
    fun <T, V> execute(async: TaskCallback<T, V>, vararg params: V) {
        // Both the result and any error go back to the same callback object.
        disposable = Single.fromCallable(AsyncCall(async, params))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ResultConsumer(async), ErrorConsumer(async))
    }

}
