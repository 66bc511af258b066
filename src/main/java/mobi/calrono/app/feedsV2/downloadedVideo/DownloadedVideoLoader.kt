/*
 * Scans the app's videos directory on the calling thread and builds one DownloadedVideoData per
 * file whose path ends in "mp4". It pairs each video with a thumbnail from the same folder when
 * one exists. Each call gives every video a new random id, so ids differ between calls. A missing
 * directory or an unreadable listing yields an empty list.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.content.Context
import mobi.calrono.app.feedsV2.downloadedVideo.data.DownloadedVideoData
import mobi.calrono.appsv2.files.CalronoFiles
import java.io.File
import java.util.UUID

class DownloadedVideoLoader(private val context: Context) {
    fun loadVideos(): ArrayList<DownloadedVideoData> {
        val videosList = ArrayList<DownloadedVideoData>()
        val videosDir = CalronoFiles().getVideosDir(context)
        if (videosDir.exists()) {
            val files = videosDir.listFiles() ?: return videosList
            for (videoFile in files) {
                // The check is case-sensitive and has no dot, so "clip.MP4" is skipped.
                if (videoFile.absolutePath.endsWith("mp4")) {
                    // The thumbnail name comes from the video's base name. thumbFilePath stays
                    // null when that file is absent, and the adapter then shows no thumbnail.
                    val thumbPath = CalronoFiles().getThumbnailFileName(videoFile.nameWithoutExtension)
                    var thumbFilePath: String? = null
                    if (File(videoFile.parent + "/" + thumbPath).exists()) {
                        thumbFilePath = videoFile.parent + "/" + thumbPath
                    }
                    // The arguments are the video path, a random id and the thumbnail path, which
                    // may be null.
                    videosList.add(DownloadedVideoData(
                            videoFile.absolutePath,
                            UUID.randomUUID().toString(),
                            thumbFilePath
                    ))
                }
            }
        }
        return videosList
    }

}
