/*
 * Background worker for queued downloads. Each Intent from CalronoFiles.startDownload is read in
 * onHandleWork; videos already on disk are skipped, and otherwise a progress notification is
 * posted and FileDownloader starts. FileDownloader reports back through the DownloadListener
 * methods, which update that notification and send bundles to the caller's ResultReceiver. builder
 * and notificationManager are lateinit and set only in showNotification, so progress and
 * completion callbacks must come after it.
 */
package mobi.calrono.appsv2.files

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import java.io.File
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.R
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.appsv2.DownloadListener

class FileDownloaderService : JobIntentService(), DownloadListener {

    /**
     * Made once per service instance in onCreate, with this service as its listener.
     */
    private lateinit var fileDownload: FileDownloader
    /**
     * Replaced only when an intent carries a receiver, so otherwise one left from earlier work is
     * reused.
     */
    private var resultReceiver: ResultReceiver? = null
    lateinit var notificationManager: NotificationManager
    lateinit var builder: NotificationCompat.Builder


    override fun onCreate() {
        super.onCreate()
        fileDownload =
            FileDownloader(CalronoApplication.getCalronoApp().applicationContext, this)
    }

    override fun onHandleWork(intent: Intent) {
        if (intent.hasExtra("receiver")) {
            resultReceiver = intent.getParcelableExtra("receiver")
        }

        val url = intent.getStringExtra("url")
        val extension = intent.getStringExtra("extension")
        val fileType = intent.getSerializableExtra("fileType") as CalronoFiles.FileType

        // url and extension must be present, as startDownload always puts them; fileType must be
        // present too, or the cast fails.
        if (isDownloadNeeded(url!!, extension!!, fileType)) {
            val context = CalronoApplication.getCalronoApp().applicationContext
            // Notification id 0 is the one that updateProgress and onDownloadComplete later
            // replace and cancel.
            showNotification(
                context,
                0
            )
            fileDownload.download(url, extension, fileType)
        }
    }

    // Videos already stored locally are skipped; other files are always downloaded
    private fun isDownloadNeeded(
        url: String,
        extension: String,
        fileType: CalronoFiles.FileType
    ): Boolean {
        return when (fileType) {
            CalronoFiles.FileType.VIDEO -> {
                // The file name is urlToId plus the extension, checked against the internal videos
                // dir (the non-calrono path).
                val id = CalronoHelper.urlToId(url)
                val fileName = "$id.$extension"
                val hFiles = CalronoFiles()
                val targetPath = hFiles.getFilePath(
                    CalronoApplication.getCalronoApp().applicationContext,
                    fileType,
                    fileName,
                    false
                )
                !File(targetPath).exists()
            }
            else -> {
                true
            }
        }
    }

    /**
     * Completion is shown only when success is true; listeners hear the outcome either way.
     */
    override fun onFinished(success: Boolean) {
        onDownloadComplete(success)
    }

    override fun onProgress(progress: Int) {
        updateProgress(progress)
    }

    private fun onDownloadComplete(success: Boolean) {
        // Removing the ongoing progress notification first means a failed download leaves nothing
        // shown.
        notificationManager.cancel(0)
        if (success) {
            // setProgress(0, 0, false) removes the bar from the re-posted notification.
            builder.setProgress(0, 0, false)
            builder.setContentText(
                CalronoApplication
                    .getCalronoApp()
                    .applicationContext
                    .getString(
                        R.string.download_completed
                    )
            )
            notificationManager.notify(0, builder.build())
        }
        resultReceiver?.run {
            val data = Bundle()
            data.putBoolean("download_completed", success)
            // Progress and completion share result code 73, so receivers tell them apart by bundle
            // key.
            send(73, data)
        }
    }

    private fun showNotification(context: Context, id: Int) {
        builder =
            NotificationCompat.Builder(context, "calrono_notification_channel_id")
        notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        builder.setSmallIcon(R.drawable.logo_small)
        builder.setContentTitle(
            context.getString(R.string.file_download)
        )
        builder.setContentText("")
        builder.setProgress(100, 0, false)
        // Later progress re-posts update the same notification without alerting again.
        builder.setOnlyAlertOnce(true)



        notificationManager.notify(
            id,
            builder.build()
        )
    }

    private fun updateProgress(value: Int) {
        // value is on a 0-100 scale: 45 fills the bar to 45 of 100 and sends download_progress =
        // 45.
        builder.setProgress(100, value, false)
        notificationManager.notify(0, builder.build())
        resultReceiver?.run {
            val data = Bundle()
            data.putInt("download_progress", value)
            send(73, data)
        }
    }

    companion object {
        /**
         * Used as the job id, not as a notification id; notifications here use 0.
         */
        private val notificationId = 2

        /**
         * Every call uses the same job id, so all downloads share one queue and onHandleWork
         * handles them one at a time.
         */
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(
                context,
                FileDownloaderService::class.java, getJobId(), intent
            )
        }

        fun getJobId(): Int {
            return notificationId
        }
    }
}
