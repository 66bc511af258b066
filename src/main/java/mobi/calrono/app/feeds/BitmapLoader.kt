/*
 * Decodes a bitmap from a content URI by opening a read-only file descriptor through the content
 * resolver and decoding it with BitmapFactory.
 */
package mobi.calrono.app.feeds

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.IOException

class BitmapLoader {

    companion object {

        @JvmStatic
        fun loadBitmap(
            context: Context,
            uri: Uri
        ): Bitmap? {
            var bitmap: Bitmap? = null
            var pfd: ParcelFileDescriptor? = null
            // Returns null if opening or decoding throws, or if BitmapFactory cannot decode the
            // data.
            try {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r")
                val fileDescriptor = pfd?.getFileDescriptor();
                val decoded = BitmapFactory.decodeFileDescriptor(fileDescriptor)
                pfd?.close()
                bitmap = decoded
            } catch (e: Exception) {
                // any failure yields null
            } finally {
                // The finally block closes the descriptor on every path, including when an
                // exception skipped the close inside the try.
                try {
                    if (pfd != null)
                        pfd.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            return bitmap
        }

    }

}
