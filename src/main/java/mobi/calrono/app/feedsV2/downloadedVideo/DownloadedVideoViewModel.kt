/*
 * Holds the list of downloaded videos for the fragment. The list is loaded once, synchronously,
 * when the ViewModel is created, so observers receive a non-null value at once and the list
 * survives configuration changes.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import mobi.calrono.app.feedsV2.downloadedVideo.data.DownloadedVideoData

class DownloadedVideoViewModel(application: Application) : AndroidViewModel(application) {
    private val loader: DownloadedVideoLoader = DownloadedVideoLoader(getApplication())
    private val videos: MutableLiveData<ArrayList<DownloadedVideoData>> = MutableLiveData()
    fun getVideos(): MutableLiveData<ArrayList<DownloadedVideoData>> {
        return videos
    }

    /**
     * This block runs after loader and videos are initialised because it is declared below them;
     * placing it above them would read uninitialised properties.
     */
    init {
        videos.setValue(loader.loadVideos())
    }
}
