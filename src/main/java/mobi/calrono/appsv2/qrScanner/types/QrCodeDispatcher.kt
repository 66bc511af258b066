/*
 * Passes each scanned QR string unchanged to the view's onItemScanned.
 */
package mobi.calrono.appsv2.qrScanner.types

import mobi.calrono.appsv2.qrScanner.ScannerView

class QrCodeDispatcher(private val callback: ScannerView) {

    fun handleQrCode(qrCode: String){
        callback.onItemScanned(qrCode)
    }
}
