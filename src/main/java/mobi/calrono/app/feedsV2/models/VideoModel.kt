/*
 * Describes one video file by name, path, id, extension, pixel dimensions and size.
 */
package mobi.calrono.app.feedsV2.models

class VideoModel(
    val filename : String,
    val filepath : String,
    val fileUuid : String,
    val fileExtension : String,
    val width : Int,
    val height : Int,
    val filesize : Long
)
