/*
 * Builds on-device storage paths for downloaded documents and videos, and starts downloads.
 * startDownload packs the url, its derived extension, the FileType and an optional ResultReceiver
 * into an Intent for FileDownloaderService, whose keys must match the ones that service reads
 * back. getFilePath chooses between a plain directory under filesDir, created on demand, and a
 * deeper Calrono directory keyed by AppConstants.tempKey, which is not created here.
 */
package mobi.calrono.appsv2.files

import android.content.Context
import android.content.Intent
import android.os.ResultReceiver
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.helpers.AppConstants
import java.io.File

class CalronoFiles {
    private val calronoDir = "/Calrono/"
    private val docsDir = "/CalronoDocs"
    private val videosDir = "/Videos"
    private val thumbPrefix = "thumb_"

    fun enqueueDownload(url: String, name: String) {
        DocumentDownloader.getInstance().downloadDocument(url, name)
    }

    fun startDownload(url: String, fileType: FileType, receiver: ResultReceiver?) {
        val context = CalronoApplication.getCalronoApp().applicationContext
        val intent = Intent(
            context,
            FileDownloaderService::class.java
        )
        intent.putExtra("url", url)
        intent.putExtra("extension", getFileExtension(url))
        intent.putExtra("fileType", fileType)
        if (receiver != null) {
            intent.putExtra("receiver", receiver)
        }
        FileDownloaderService.enqueueWork(
            context,
            intent
        )
    }

    /**
     * Looks under the external app-specific directory, not the internal filesDir that getFilePath
     * and getVideosDir use.
     */
    fun fileExists(name: String, fileType: FileType): Boolean {
        val path = when (fileType) {
            FileType.DOCUMENT -> docsDir
            FileType.VIDEO -> videosDir
        }

        return File(getExternalFilesDir(CalronoApplication.getCalronoApp().applicationContext).toString() + path + "/" + name).exists()
    }

    fun getVideosDir(ctx: Context): File {
        return File("${getInternalFilesDir(ctx)}$videosDir")
    }

    /**
     * Takes everything after the last dot, so "a/report.pdf" gives "pdf"; with no dot, lastIndexOf
     * is -1, so "report" comes back whole.
     */
    fun getFileExtension(fileName: String): String {
        return fileName.substring(fileName.lastIndexOf(".") + 1)
    }

    fun getFilePath(
        context: Context,
        fileType: FileType,
        filename: String,
        calrono: Boolean
    ): String {
        // With calrono false, a DOCUMENT named "x.pdf" lands at filesDir/CalronoDocs/x.pdf; with
        // calrono true, it goes under the Calrono directory inside a tempKey folder.
        return when (fileType) {
            FileType.DOCUMENT -> if (calrono) getCalronoDocumentPath(
                context,
                filename
            ) else getDocumentPath(
                context, filename
            )
            FileType.VIDEO -> if (calrono) getCalronoVideoPath(
                context,
                filename
            ) else getVideoPath(context, filename)

        }
    }

    fun getDocumentPath(ctx: Context, filename: String): String {
        val dirPath = "${getInternalFilesDir(ctx)}$docsDir"
        val dir = File(dirPath)
        // Creating the folder first lets callers open the returned path for writing straight away.
        if (!dir.exists()) dir.mkdirs()
        return "$dirPath/$filename"
    }

    fun getCalronoDocumentPath(ctx: Context, filename: String): String {
        return "${getInternalFilesDir(ctx).absolutePath}$calronoDir$docsDir/${AppConstants.tempKey}/$filename"
    }

    fun getCalronoVideoPath(ctx: Context, filename: String): String {
        return "${getInternalFilesDir(ctx).absolutePath}$calronoDir$videosDir/${AppConstants.tempKey}/$filename"
    }

    fun getVideoPath(ctx: Context, filename: String): String {
        val dirPath = "${getInternalFilesDir(ctx)}$videosDir"
        val dir = File(dirPath)
        if (!dir.exists()) dir.mkdirs()
        return "$dirPath/$filename"
    }

    fun getExternalFilesDir(context: Context): File? {
        return context.getExternalFilesDir(null)
    }

    fun getInternalFilesDir(context: Context): File {
        return context.filesDir
    }

    /**
     * "abc" becomes "thumb_abc.png".
     */
    fun getThumbnailFileName(fileKey: String): String {
        return "$thumbPrefix$fileKey.png"
    }

    enum class FileType {
        DOCUMENT, VIDEO
    }

}
