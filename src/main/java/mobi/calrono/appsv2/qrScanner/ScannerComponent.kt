/*
 * Runs the back camera through CameraX and feeds its frames to a QR analyzer, which passes each
 * set of barcodes to the ScannerView. startCamera has to run first. It fetches the camera provider
 * asynchronously and calls bindCameraUseCase on the main thread once the provider is ready.
 * Binding builds a preview and an analysis use case, both sized to the preview view, and ties them
 * to the view's lifecycle owner.
 */
package mobi.calrono.appsv2.qrScanner

import android.content.Context
import android.util.Log
import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

import mobi.calrono.appsv2.camera.QrCodeAnalyzer

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScannerComponent(val callback: ScannerView) {
    /**
     * Analysis runs on this single background thread, so frames are decoded one at a time and off
     * the main thread.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null

    fun bindCameraUseCase() {
        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        val preview: Preview = Preview.Builder()
            .setTargetResolution(Size(callback.getPreviewView().width, callback.getPreviewView().height))
            .build()
            .also { it.setSurfaceProvider(callback.getPreviewView().surfaceProvider) }


        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so each result
        // comes from the newest image rather than from a queue.
        val imageAnalysis = ImageAnalysis.Builder().setTargetResolution(Size(callback.getPreviewView().width, callback.getPreviewView().height))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        imageAnalysis.setAnalyzer(
            executor,
            QrCodeAnalyzer(
                { barcodes ->
                    callback.onScanResult(barcodes)
                },
                false
            )
        )

        try {
            // Without a provider the method returns here and nothing is bound. Otherwise earlier
            // bindings are cleared first, so a repeated call replaces the use cases instead of
            // adding to them.
            cameraProvider?.unbindAll() ?: return
            cameraProvider!!.bindToLifecycle(
                callback.getLifecycleOwner(),
                cameraSelector,
                preview,
                imageAnalysis
            )
        } catch (unknown: Exception) {
            // bind fails
            Log.e("CAMERA_LOG", "Use case binding failed", unknown)
        }
    }

    fun startCamera(context: Context) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // The listener runs on the main executor because CameraX binds use cases on the main
        // thread.
        cameraProviderFuture.addListener({
            try {
                // If the fetch fails, the error is printed and bindCameraUseCase still runs, but
                // on a first start the provider stays null and it returns early.
                cameraProvider = cameraProviderFuture.get()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            bindCameraUseCase()
        }, ContextCompat.getMainExecutor(context))
    }
}
