/*
 * Holds a downloaded video's local file path, its id and an optional thumbnail path.
 */
package mobi.calrono.app.feedsV2.downloadedVideo.data

data class DownloadedVideoData(
    val filePath: String,
    val id: String,
    val thumbnailFilePath: String?
)
