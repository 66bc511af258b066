/*
 * Shows downloaded videos as grid cells, each with a thumbnail, a play button and a delete button.
 * Taps are not handled here but forwarded to the VideoActionListener given to the constructor. The
 * whole list is swapped through the videoList setter, which redraws everything. The owner may also
 * change the list in place and then call a finer notify method itself.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.feedsV2.downloadedVideo.data.DownloadedVideoData

class DownloadedVideoAdapter(val callback: VideoActionListener) :
    RecyclerView.Adapter<DownloadedVideoAdapter.VideoViewHolder>() {
    /**
     * The delete callback receives the adapter position so the listener can remove that row and
     * notify the adapter.
     */
    interface VideoActionListener {
        fun onVideoDelete(video: DownloadedVideoData, position: Int)
        fun onVideoPlay(video: DownloadedVideoData)
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val deleteButton: ImageView
        private val thumbView: ImageView
        private val playButton: ImageView

        /**
         * Views are looked up once per holder and reused for every item bound to it.
         */
        init {
            val metaRetriver = MediaMetadataRetriever()
            metaRetriver.release()
            deleteButton = itemView.findViewById(R.id.ivDelete)
            // Delete icon resource
            deleteButton.setImageDrawable(
                itemView.context.getDrawable(
                    R.drawable.ic_delete_video
                )
            )
            val videoWrapper: FrameLayout = itemView.findViewById(R.id.video_thumbnail)
            thumbView = itemView.findViewById(R.id.thumbPrev)
            playButton = itemView.findViewById(R.id.btn_playVideo)
        }

        /**
         * Decodes the thumbnail file on the calling thread each time the holder is bound. If the
         * path is null or the file cannot be decoded, the bitmap is null and the image is cleared.
         */
        fun bind(videoObj: DownloadedVideoData) {
            val thumbnail: Bitmap? = if (videoObj.thumbnailFilePath != null) {
                BitmapFactory.decodeFile(videoObj.thumbnailFilePath)
            } else null
            thumbView.setImageBitmap(thumbnail)
            // Listeners are set again on every bind so they capture the item currently shown, not
            // the one the holder first displayed.
            playButton.setOnClickListener { callback.onVideoPlay(videoObj) }
            deleteButton.setOnClickListener {
                // The position is read when the user clicks, not when the row was bound, because
                // earlier removals shift rows. NO_POSITION means the row is being removed or laid
                // out, so the click is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) callback.onVideoDelete(videoObj, position)
            }
        }
    }

    /**
     * The setter keeps the caller's list instance, so removing items from it in place also changes
     * the caller's copy.
     */
    var videoList: ArrayList<DownloadedVideoData> = ArrayList()
        set(videoList) {
            field = videoList
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return videoList.size
    }

    override fun onBindViewHolder(viewHolder: VideoViewHolder, i: Int) {
        val videoObj = videoList[i]
        viewHolder.bind(videoObj)
    }

    /**
     * attachToRoot is false because RecyclerView attaches item views itself.
     */
    override fun onCreateViewHolder(viewgroup: ViewGroup, viewType: Int): VideoViewHolder {
        val view: View = LayoutInflater.from(viewgroup.context).inflate(R.layout.item_downloaded_video, viewgroup, false)
        return VideoViewHolder(view)
    }
}
