/*
 * Queues document downloads with the platform DownloadManager and records each queued URL, with
 * its download id, in the shared FileDownloadStatus registry. Getting the object through
 * getInstance is what registers the completion receiver, so a directly constructed instance still
 * enqueues downloads but nothing moves their status past downloading.
 */
package mobi.calrono.appsv2.files

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import java.io.File
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feeds.DocumentHelper

class DocumentDownloader {

    /**
     * Looks the service up from the application context on every call rather than caching it.
     */
    fun getDownloadManager(): DownloadManager {
        val app = CalronoApplication.getCalronoApp()
        return app.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    /**
     * Saves to CalronoDocs/name under the app's external files directory. The URL is recorded as
     * downloading until the completion broadcast updates it.
     */
    fun downloadDocument(url: String, name: String) {
        val app = CalronoApplication.getCalronoApp()
        // The directory is created before enqueueing so the destination folder exists when the
        // download starts writing.
        var destination =
            DocumentHelper.getExternalDocsDir(app.applicationContext).toString() + "/CalronoDocs/"
        var dir = File(destination)
        if (!dir.exists())
            dir.mkdirs()
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
            .setTitle(name)
            .setDescription("Downloading...")
            .setDestinationInExternalFilesDir(
                CalronoApplication.getCalronoApp().applicationContext,
                "/CalronoDocs",
                name
            )
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // enqueue returns the id that the completion broadcast later carries.
        val downloadId = getDownloadManager().enqueue(request)
        // Storing the id against the URL lets the receiver map the broadcast back to this URL, and
        // observers see downloading as soon as the request is queued.
        FileDownloadStatus.getInstance()
            .putStatus(url, downloadId, FileDownloadStatus.getDownloadingStatus())
    }

    companion object {
        /**
         * Holds the single instance that getInstance creates on its first call.
         */
        private lateinit var filecDownloader: DocumentDownloader

        fun getInstance(): DocumentDownloader {
            if (!::filecDownloader.isInitialized) {
                filecDownloader = DocumentDownloader()
                // Runs only when the instance is first created.
                FileDownloadStatus.getInstance().registerDownloadReceiver()
            }
            return filecDownloader
        }
    }
}
