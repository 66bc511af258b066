/*
 * Relays results sent to this ResultReceiver, on the given Handler's thread, to a listener; when
 * the listener is null, results are dropped.
 */
package mobi.calrono.appsv2.files

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class DownloadResultReceiver(handler: Handler, private var listener: ResultListener?) :
    ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        listener?.onResult(resultCode, resultData)
    }

    interface ResultListener {
        fun onResult(resultCode: Int, resultData: Bundle?)
    }
}
