/*
 * Streams a URL into a temporary file, reports percentage progress to a DownloadListener, then
 * renames the file to its final path and, for videos, saves one frame as a PNG thumbnail. Both
 * paths come from CalronoFiles and use the file key taken from the URL plus the extension; the
 * last argument true selects the temporary location and false the final one. download does
 * blocking network and file I/O on the calling thread. It ends with onFinished(true) on success or
 * onFinished(false) after any exception.
 */
package mobi.calrono.appsv2.files

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import mobi.calrono.app.helpers.LibHelper
import mobi.calrono.appsv2.DownloadListener

class FileDownloader(private val context: Context, private val callback: DownloadListener) {

    /**
     * Set during download, so reading it before a download has started throws.
     */
    lateinit var fileKey: String
    private fun saveBitmap(bitmap: Bitmap, fileName: String?): File? {
        var file: File? = null
        try {
            // A null fileName throws here; the catch then returns null because no file exists yet.
            val path = CalronoFiles().getVideoPath(context, fileName!!)
            file = File(path)
            // createNewFile does nothing if the file exists, and FileOutputStream then overwrites
            // it.
            file.createNewFile()

            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos)
            val bitmapData = bos.toByteArray()

            FileOutputStream(file).use { fos ->
                fos.write(bitmapData)
                fos.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns the File even when writing it failed.
        return file
    }

    private fun saveVideoThumbnail(videoPath: String, thumbName: String) {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(context, Uri.parse(videoPath))
            // Returns null when no frame can be decoded, and no thumbnail is saved.
            val thumbNail = mediaMetadataRetriever.frameAtTime
            if (thumbNail != null)
                saveBitmap(thumbNail, thumbName)
        } finally {
            // Releasing in finally frees the retriever even when setDataSource throws; that
            // exception reaches download's catch.
            mediaMetadataRetriever.release()
        }
    }

    fun download(fileUrl: String, extension: String, fileType: CalronoFiles.FileType) {
        var output: FileOutputStream? = null
        var input: java.io.InputStream? = null
        var file: File? = null
        try {
            val url = URL(fileUrl)
            val connection = url.openConnection()
            connection.connect()

            // This is -1 when the server sends no length, and progress is then not reported.
            val contentLength = connection.contentLength

            input = connection.getInputStream() ?: throw RuntimeException("stream is null")
            // An empty file name gives the temporary folder, which is created if needed.
            val tempFolderPath = CalronoFiles().getFilePath(context, fileType, "", true)
            file = File(tempFolderPath)
            if (!file.exists()) {
                file.mkdirs()
            }

            fileKey = LibHelper.getFileNameFromUrl(fileUrl)
            val tempPath = CalronoFiles().getFilePath(context, fileType, "$fileKey.$extension", true)
            file = File(tempPath)
            file.createNewFile()
            val absolutePath = file.absolutePath

            output = FileOutputStream(file)

            var total: Long = 0
            var count: Int
            // Reads in 100 KB chunks.
            var size: Long = 1024 * 100
            val data = ByteArray(size.toInt())
            do {
                // read returns -1 at end of stream, which ends the loop through the break.
                count = input.read(data)
                total += count.toLong()
                if (count > 0) output!!.write(data, 0, count) else break
                if (contentLength > 0) {
                    // For example, 51200 of 102400 bytes gives progress 50.
                    val progress = (total * 100 / contentLength).toInt()
                    callback.onProgress(progress)
                }
            } while (true)

            // Both streams are closed before the rename so all bytes are written first.
            input.close()
            output.close()

            val finalPath = CalronoFiles().getFilePath(context, fileType, "$fileKey.$extension", false)
            val actualFile = File(finalPath)
            file.renameTo(actualFile)

            if (fileType == CalronoFiles.FileType.VIDEO)
                // The thumbnail is read from the renamed file at its final path.
                saveVideoThumbnail(actualFile.path, CalronoFiles().getThumbnailFileName(fileKey))

            callback.onFinished(true)
        } catch (e: Exception) {
            Log.e("Error: ", Log.getStackTraceString(e))
            // Deletes whatever file was last assigned, such as a partly written temporary file.
            file?.delete()
            callback.onFinished(false)
        } finally {
            // A second close is harmless, and errors from it are ignored so they cannot override
            // the result already reported.
            try { input?.close() } catch (e: Exception) { }
            try { output?.close() } catch (e: Exception) { }
        }
    }
}
