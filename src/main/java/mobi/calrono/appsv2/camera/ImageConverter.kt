package mobi.calrono.appsv2.camera

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy

/**
 * Turns an analysis frame into a Bitmap for ML Kit's InputImage.fromBitmap.
 */
object ImageConverter {
    @JvmStatic
    fun toBitmap(imageProxy: ImageProxy): Bitmap = imageProxy.toBitmap()
}
