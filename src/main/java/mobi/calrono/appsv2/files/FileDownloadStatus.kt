/*
 * Tracks downloads by URL and publishes every change through a LiveData. putStatus adds an entry
 * when a download is queued. The receiver from registerDownloadReceiver handles DownloadManager
 * completion broadcasts: it asks the platform for that id's status, maps it to one of the private
 * status strings and updates the entry for the matching URL. Observers of statusLiveData get the
 * changed FileDownloadState; because of postValue, delivery happens on the main thread and quick
 * successive updates may arrive as only the latest one.
 */
package mobi.calrono.appsv2.files

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import java.util.HashMap
import mobi.calrono.app.CalronoApplication

class FileDownloadStatus {
    /**
     * Keyed by URL, so queuing the same URL again replaces its earlier entry and id.
     */
    private val downloadMap = HashMap<String, FileDownloadState>()

    val statusLiveData = MutableLiveData<FileDownloadState>()

    fun putStatus(url: String, downloadId: Long, status: String) {
        val state = FileDownloadState(downloadId)
        state.status = status
        state.url = url
        downloadMap[url] = state
        // postValue allows this to be called from any thread.
        statusLiveData.postValue(state)
    }

    fun getDownloadManager(): DownloadManager {
        val app = CalronoApplication.getCalronoApp()
        return app.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    /**
     * A URL with no entry leaves the map and LiveData untouched.
     */
    fun updateStatus(status: String, url: String) {
        val downloadState = downloadMap[url]
        if (downloadState != null) {
            downloadState.status = status
            statusLiveData.postValue(downloadState)
        }
    }

    /**
     * Scans every entry, because the map is keyed by URL, and returns an empty string when no
     * entry has the id.
     */
    fun findUrlByDownloadId(downloadId: Long): String {
        val list = downloadMap.values.filter {
            it.downloadId == downloadId
        }
        if (list.isNotEmpty())
            return list[0].url
        return ""
    }

    fun getDownloadStatus(downloadId: Long): String {
        // Filtering by id gives at most one row.
        val cursor = getDownloadManager().query(DownloadManager.Query().setFilterById(downloadId))
        // With no row, for example when the download was removed, this falls through to
        // STATUS_NONE.
        if (cursor != null && cursor.moveToNext()) {
            val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = cursor.getInt(columnIndex)
            cursor.close()
            // Maps platform codes to the string constants, so DownloadManager.STATUS_SUCCESSFUL
            // becomes "success"; any other code becomes "none".
            return when (status) {
                DownloadManager.STATUS_PENDING -> STATUS_PENDING
                DownloadManager.STATUS_PAUSED -> STATUS_PAUSED
                DownloadManager.STATUS_SUCCESSFUL -> STATUS_SUCCESS
                DownloadManager.STATUS_FAILED -> STATUS_FAILED
                DownloadManager.STATUS_RUNNING -> STATUS_DOWNLOADING
                else -> STATUS_NONE
            }
        }
        // Closes the cursor on the path where no row was read.
        cursor?.close()
        return STATUS_NONE
    }

    fun registerDownloadReceiver() {
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // -1 is the default when the broadcast carries no id.
                if (id == -1L) return
                val status = getDownloadStatus(id)
                updateStatus(status, findUrlByDownloadId(id))
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

        val app = CalronoApplication.getCalronoApp()
        // Registered on the application context, so it outlives any activity; each call adds
        // another receiver.
        app.applicationContext.registerReceiver(onComplete, filter)
    }

    companion object {
        /**
         * Only four of the six status constants have public getters.
         */
        fun getDownloadingStatus() = STATUS_DOWNLOADING

        fun getNoneStatus() = STATUS_NONE

        fun getPendingStatus() = STATUS_PENDING

        fun getSuccessStatus() = STATUS_SUCCESS

        private lateinit var fileDownloadStatus: FileDownloadStatus

        private const val STATUS_PENDING = "pending"
        private const val STATUS_DOWNLOADING = "downloading"
        private const val STATUS_PAUSED = "paused"
        private const val STATUS_SUCCESS = "success"
        private const val STATUS_FAILED = "failed"
        private const val STATUS_NONE = "none"

        /**
         * Creates the shared instance lazily on first use.
         */
        fun getInstance(): FileDownloadStatus {
            if (!::fileDownloadStatus.isInitialized)
                fileDownloadStatus = FileDownloadStatus()
            return fileDownloadStatus
        }
    }
}
