/*
 * Shows saved videos in a two-column grid and handles the adapter's play and delete callbacks.
 * onCreateView builds the views and the adapter. onActivityCreated then attaches the ViewModel,
 * whose observer gives the list to the adapter and shows or hides the empty image. Because the
 * adapter keeps the same ArrayList that the LiveData holds, deleting a row also removes it from
 * the ViewModel's list, and a recreated view shows the list without it. Play opens
 * FullScreenPlayer with the file path. Delete asks for confirmation, then removes the file and the
 * row.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import mobi.calrono.app.R
import mobi.calrono.app.feeds.player.VideoPlayerManager
import mobi.calrono.app.feedsV2.downloadedVideo.data.DownloadedVideoData
import mobi.calrono.app.newfeeds.FullScreenPlayer

class DownloadedVideosFragment : Fragment(), DownloadedVideoAdapter.VideoActionListener {
    /**
     * These lateinit fields are set in onCreateView and onActivityCreated and must be set before
     * any adapter callback or observer runs.
     */
    private lateinit var viewModel: DownloadedVideoViewModel
    private lateinit var adapter: DownloadedVideoAdapter
    private lateinit var emptyView: ImageView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.downloaded_video_fragment, container, false)
        val videosList: RecyclerView = view.findViewById(R.id.videosList)
        // Row changes do not resize the RecyclerView itself, so it can skip relayout on adapter
        // updates.
        videosList.setHasFixedSize(true)
        val gLayoutManager = GridLayoutManager(context, 2)
        videosList.layoutManager = gLayoutManager
        adapter = DownloadedVideoAdapter(this)
        videosList.adapter = adapter
        emptyView = view.findViewById(R.id.iv_empty)
        val toolBar: Toolbar = view.findViewById(R.id.tool_bar)
        toolBar.title = getString(R.string.saved_videos)
        toolBar.setNavigationOnClickListener { activity?.onBackPressed() }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same ViewModel and its list survive configuration
        // changes.
        viewModel = ViewModelProvider(this).get(DownloadedVideoViewModel::class.java)
        // The list is never null here because the ViewModel sets it in its init block.
        // viewLifecycleOwner stops updates when the view is destroyed.
        viewModel.getVideos().observe(viewLifecycleOwner, Observer { list: ArrayList<DownloadedVideoData>? ->
            adapter.videoList = list!!
            updateEmptyState()
        })
    }

    /**
     * Detaches the shared player whenever this screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        val videoPlayer = VideoPlayerManager.getInstance()
        videoPlayer.detachAndSave()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * FullScreenPlayer receives the local file path under the "uri" extra.
     */
    override fun onVideoPlay(video: DownloadedVideoData) {
        val intent = Intent(context, FullScreenPlayer::class.java)
        intent.putExtra("uri", video.filePath)
        startActivity(intent)
    }

    override fun onVideoDelete(video: DownloadedVideoData, position: Int) {
        showDeleteDialog(video.filePath, position)
    }

    /**
     * setCancelable(false) means only the two buttons can close the dialog. Delete runs with the
     * position captured at click time.
     */
    private fun showDeleteDialog(videoPath: String, position: Int) {
        AlertDialog.Builder(context).setTitle(getString(R.string.delete_from_saved_videos))
                .setMessage(getString(R.string.delete_video_msg))
                .setPositiveButton(R.string.delete, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        deleteVideo(videoPath, position)
                    }
                }).setNegativeButton(R.string.cancel, DismissClickListener).setCancelable(false)
                .create()
                .show()
    }

    /**
     * Steps run in this order: delete the file, remove the row from the shared list, notify the
     * adapter, then check for the empty state. For example, deleting the only video at position 0
     * empties the list and shows emptyView.
     */
    private fun deleteVideo(videoPath: String, position: Int) {
        val file = File(videoPath)
        file.delete()
        adapter.videoList.removeAt(position)
        adapter.notifyItemRemoved(position)
        updateEmptyState()
    }

    /**
     * Reads the adapter's list, so it must run after any change to that list.
     */
    private fun updateEmptyState() {
        if (adapter.videoList.size > 0) {
            emptyView.visibility = View.GONE
        } else {
            emptyView.visibility = View.VISIBLE
        }
    }
}
