/*
 * Scans camera frames for barcodes with ML Kit and reports the first one found in each frame to a
 * callback. Each frame is turned into a bitmap, passed to the scanner with rotation 0, and the
 * asynchronous result drives three listeners. Every ImageProxy is closed exactly once, either on
 * task completion or when an exception is thrown before the task starts, so the analysis pipeline
 * can deliver the next frame.
 */
package mobi.calrono.appsv2.camera

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

class QrCodeAnalyzer(
    private val onQrCodesDetected: (qrCode: Barcode) -> Unit,
    enableZoom: Boolean,
) : ImageAnalysis.Analyzer {
    /**
     * When enableZoom is true, the scanner is limited to QR and Aztec codes; otherwise the
     * builder's defaults apply.
     */
    private val options: BarcodeScannerOptions = BarcodeScannerOptions.Builder()
        .apply {
            if (enableZoom) {
                setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC)
            }
        }
        .build()

    /**
     * The scanner client is created on the first analyze call and reused for later frames.
     */
    private val scanner by lazy { BarcodeScanning.getClient(options) }

    override fun analyze(imageProxy: ImageProxy) {
        try {
            val bitmapImage = ImageConverter.toBitmap(imageProxy)
            val inputImage = InputImage.fromBitmap(bitmapImage, 0)

            scanner.process(inputImage)
                .addOnSuccessListener(object: OnSuccessListener<List<Barcode>> {
                    override fun onSuccess(qrCodes: List<Barcode>) {
                        // Only the first barcode is reported, and an empty list triggers no
                        // callback.
                        if (qrCodes.size > 0) {
                            val qrCode = qrCodes[0]
                            onQrCodesDetected(qrCode)
                            Log.d("QRCodeAnalyzer", qrCode.rawValue ?: "null")
                        }
                    }
                })
                .addOnFailureListener(FailureLogger)
                .addOnCompleteListener(ProxyCloseListener(imageProxy))
        } catch (exception: Exception) {
            // Closes the frame when conversion or scanning throws before the completion listener
            // is attached, since nothing else would release it.
            imageProxy.close()
        }
    }

    /**
     * Runs after success or failure, so the frame is released whatever the scan result.
     */
    private class ProxyCloseListener(private val imageProxy: ImageProxy) : OnCompleteListener<List<Barcode>> {
        override fun onComplete(task: Task<List<Barcode>>) {
            imageProxy.close()
            Log.d("QRCodeAnalyzer", "proxy closed")
        }
    }

    /**
     * Failures are only logged; the frame is still closed by the completion listener.
     */
    private object FailureLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Log.d("QRCodeAnalyzer", "failure")
        }
    }
}
