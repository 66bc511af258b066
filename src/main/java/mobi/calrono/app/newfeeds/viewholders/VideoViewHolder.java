/*
 * Binds a video feed row: thumbnail and play button, inline playback, a full-screen player and a
 * download or delete control for a local copy. Playback goes through one player and player view
 * that VideoPlayerManager hands out; startPlayback stops whatever is playing, moves the shared
 * view into this row's frame and resumes from a saved position. The video field set in
 * bindComments is read by play, full screen and the player callback, so binding must come first.
 * Download results come back to onResult through this holder's receiver and are matched to the row
 * by feed id.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.File;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.player.PlayerCallback;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.VideoObj;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.newfeeds.FullScreenPlayer;
import mobi.calrono.app.newfeeds.VideoDataSource;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.files.DownloadResultReceiver;
import mobi.calrono.appsv2.files.FileDownloaderService;
import mobi.calrono.appsv2.files.CalronoFiles;

public class VideoViewHolder extends FeedViewHolder implements DownloadResultReceiver.ResultListener {
    /**
     * Created with new Handler(), so results are posted on the looper of the thread that built the
     * holder.
     */
    private DownloadResultReceiver downloadReceiver;
    /**
     * The feed id of the download this holder last started; onResult shows progress only while the
     * bound video's id equals it.
     */
    private String downloadFeedId;
    SimpleExoPlayer player;
    Context context;
    /**
     * Set in bindComments, which overwrites its id with the feed id; every video id used below is
     * therefore a feed id.
     */
    VideoObj video;
    ImageView playButton, thumbPreview;
    FrameLayout thumbnailFrame;
    View contentView2;
    Fragment fragment2;
    RelativeLayout fullscreenButton;

    public VideoViewHolder(View v, Fragment fragment, FeedsAdapter feedAdapter) {
        super(v, fragment, feedAdapter);
        downloadReceiver = new DownloadResultReceiver(new Handler(), this);

        // fragment.getContext returns null if the fragment is not attached, and context is used by
        // the toasts, file paths and player view.
        context = fragment.getContext();
        thumbnailFrame = v.findViewById(R.id.video_thumbnail);
        contentView2 = v.findViewById(R.id.content);
        thumbPreview = v.findViewById(R.id.thumbPrev);
        playButton = v.findViewById(R.id.btn_playVideo);
        // This local variable hides the field of the same name: the view with id ivDelete is
        // hidden here, and the field is assigned only in setupFullscreenButton.
        View fullscreenButton = v.findViewById(R.id.ivDelete);
        View bottomSection = v.findViewById(R.id.bottomSection);

        fullscreenButton.setVisibility(View.GONE);

        // Every holder registers its own callback with the manager, and the callback reads this
        // holder's fields.
        player = VideoPlayerManager.getInstance().attachPlayer(context, new PlayerCallback() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The error toast differs by connectivity, so being offline is reported separately
                // from other playback errors.
                if (NetworkUtils.isConnected(context)) {
                    Toast.makeText(context, context.getString(R.string.error_playing_video), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Internet not avaliable", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Reads the video set by bindComments, so this holder must have been bound before
                // a state change arrives.
                String currentkey = video.getId();

                VideoPlayerManager instance = VideoPlayerManager.getInstance();
                // When playback ends, the manager is told to clear this video's saved position and
                // take the player view out of its parent.
                if (playbackState == Player.STATE_ENDED) {
                    instance.clearPosition(currentkey);
                    instance.removeFromParent();
                }
            }
        });
        fragment2 = fragment;

        contentView2.setOnClickListener(createOpenFeedClickListener());
        setClickListeners();
    }

    /**
     * The local path is built from the first video's URL: urlToId gives the base name, the URL's
     * extension is appended, and CalronoFiles resolves it in the VIDEO location. Returns null when
     * the feed has no videos; the file may not exist yet.
     */
    private File videoFileFor(Feeds feeds) {
        VideoObj v = findVideo(feeds);
        if (v == null) return null;
        String filename = CalronoHelper.urlToId(v.getFilepath());
        String ext = new CalronoFiles().getFileExtension(v.getFilepath());
        String path = new CalronoFiles().getFilePath(context, CalronoFiles.FileType.VIDEO, filename + "." + ext, false);
        return new File(path);
    }

    /**
     * Only the first video of a feed is ever used; a null or empty list gives null.
     */
    private VideoObj findVideo(Feeds feeds) {
        if (feeds.getVideos() != null && feeds.getVideos().size() > 0) {
            return feeds.getVideos().get(0);
        }
        return null;
    }

    /**
     * The button is looked up inside thumbnailFrame, and this runs right after the shared player
     * view has been added to that frame.
     */
    private void setupFullscreenButton (){
        fullscreenButton = thumbnailFrame.findViewById(R.id.exo_fullscreen_button);
        ImageView fullscreenIcon = thumbnailFrame.findViewById(R.id.exo_fullscreen_icon);

        fullscreenButton.setOnClickListener(this::onFullscreenClick);
    }

    /**
     * The owner and its id must be non-null, or this call throws.
     */
    private boolean isOwnFeed(Feeds feeds) {
        return feeds.getOwner().get_id().equals(feedAdapter.userId);
    }

    private void confirmDelete(String finalLocalPath, DialogInterface dialog, int which) {
        deleteFileAndRefresh(finalLocalPath);
    }

    private void onFullscreenClick(View view) {
        onFullscreenRequested();
    }

    private void onPlayClick(View v) {
        startPlayback(video, getAdapterPosition());
    }

    /**
     * The downloaded flag and the file were captured at bind time, so a tap acts on that state and
     * does not check the file again. Offline taps only show a toast; if the downloader service is
     * already running, the user is told the request is queued, and the download is still
     * requested.
     */
    private void onDownloadClick(boolean downloaded, File file, Feeds feeds, View view) {
        if (downloaded) {
            showDeleteDialog(file.getAbsolutePath(), downloadReceiver);
        } else if (NetworkUtils.isConnected(context)) {
            if (CalronoHelper.isServiceRunning(context, FileDownloaderService.class)) {
                Toast.makeText(context, context.getString(R.string.request_added_to_queue), Toast.LENGTH_SHORT).show();
            }
            downloadFeedId = feeds.getId();
            requestDownload(feeds, downloadReceiver);
        } else {
            Toast.makeText(context, context.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The saved position is stored before launch. The result comes back to fragment2's
     * onActivityResult under request code 104.
     */
    private void openFullScreen() {
        Intent intent = new Intent(fragment2.getContext(), FullScreenPlayer.class);
        intent.putExtra("uri", FeedViewUtils.getLocalVideoPath(context, video.getFilepath()));
        intent.putExtra("video_id", video.getId());
        intent.putExtra("volume", player.getVolume());
        VideoPlayerManager instance = VideoPlayerManager.getInstance();
        instance.savePosition(video.getId());
        fragment2.startActivityForResult(intent, 104);
    }

    /**
     * The steps run in this order: stop and save any video already playing, record this video as
     * current, hide the thumbnail and play button, add the shared view to this row's frame,
     * prepare the media, then seek and start.
     */
    private void startPlayback(VideoObj obj, int pos) {
        VideoPlayerManager instance = VideoPlayerManager.getInstance();

        if (instance.playing) {

            instance.detachAndSave();
        }
        instance.currentUrl = video.getId();
        thumbPreview.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        VideoPlayerManager.currentIndex = pos;

        thumbnailFrame.addView(instance.getOrCreatePlayerView(context));
        setupFullscreenButton();
        String local = FeedViewUtils.getLocalVideoPath(context,obj.getFilepath());
        // The URI comes from getLocalVideoPath and the source is keyed by the video id, which
        // equals the feed id.
        MediaSource mediaSource = VideoDataSource.getInstance().createMediaSource(Uri.parse(local),video.getId());
        player.prepare(mediaSource);
        instance.getOrCreatePlayerView(context).setPlayer(player);
        instance.playing = true;
        // If a saved position equals the player's current position, playback restarts at 0;
        // otherwise it resumes from the saved position. For example, saved 12000 and current 12000
        // gives seekTo(0), while saved 12000 and current 0 gives seekTo(12000).
        if (instance.positions.containsKey(video.getId())) {
            if (player.getCurrentPosition() == instance.positions.get(video.getId())) {
                player.seekTo(0);
            } else {
                player.seekTo(instance.positions.get(video.getId()));
            }
        }
        player.setPlayWhenReady(true);
        instance.currentId = obj.getId();
    }

    /**
     * The result of delete is ignored. Refreshing the whole adapter rebinds every row, so
     * bindDownloadButton re-checks which files exist.
     */
    private void deleteFileAndRefresh(String path) {
        File d = new File(path);
        d.delete();
        feedAdapter.notifyDataSetChanged();
    }

    private void showDeleteDialog(String path, ResultReceiver receiver) {
        // setCancelable(false) means only the Delete or Cancel button closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.delete_from_saved_videos))
                .setMessage(context.getString(R.string.delete_video_msg))
                .setPositiveButton(R.string.delete, (dialog, which) -> confirmDelete(path, dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setCancelable(false).create();
        alertDialog.show();
    }

    /**
     * A feed with no videos starts no download.
     */
    private void requestDownload(Feeds feeds, ResultReceiver receiver) {
        VideoObj v = findVideo(feeds);
        if (v != null) {
            new CalronoFiles().startDownload(v.getFilepath(), CalronoFiles.FileType.VIDEO, receiver);
        }
    }

    private void onFullscreenRequested() {
        openFullScreen();
    }

    /**
     * Hidden on the user's own feeds. Otherwise the icon shows whether the local file exists at
     * bind time, and the click handler captures that state.
     */
    public void bindDownloadButton(Feeds feeds) {
        if (!isOwnFeed(feeds)) {
            downloadButton.setVisibility(View.VISIBLE);
            File file = videoFileFor(feeds);
            boolean downloaded = file != null && file.exists();

            if (downloaded) {
                downloadButton.setImageResource(R.drawable.ic_downloaded);
            } else {
                downloadButton.setImageResource(R.drawable.ic_download);
            }
            downloadButton.setOnClickListener(v -> onDownloadClick(downloaded, file, feeds, v));
        } else {
            downloadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindMenu(Feeds feeds) {
        onFeedBound(feeds);
    }

    @Override
    public void bindShare(Feeds feeds) {
        bindPins(feeds);
    }

    @Override
    public void bindLikes(Feeds feeds) {
        bindLikeState(feeds);
    }

    @Override
    public void bindAuthor(Feeds feeds) {
        bindDate(feeds);
    }

    @Override
    public void bindContent(Feeds feeds) {
        bindOwnerActions(feeds);
    }

    @Override
    public void bindTags(Feeds feeds) {
        bindCommentCount(feeds);
    }

    @Override
    public void bindHeader(Feeds feeds) {
        bindSource(feeds);
    }

    @Override
    public void bindComments(Feeds feeds) {
        // Requires at least one video, since the list is indexed without a check. Copying the feed
        // id onto the video makes it comparable with downloadFeedId and with the manager's
        // position keys.
        this.video = feeds.getVideos().get(0);
        video.setId(feeds.getId());
        // Hidden on every bind so a recycled row does not show another download's progress.
        downloadProgress.setVisibility(View.GONE);

        bindDownloadButton(feeds);
        if (video.getThumbnail() != null && !video.getThumbnail().equals("")) {
            ImageLoader.loadMedium(video.getThumbnail(), thumbPreview);
        } else {
            thumbPreview.setImageBitmap(null);
        }
        // startPlayback hides these two views, so they are shown again on each bind.
        playButton.setVisibility(View.VISIBLE);
        thumbPreview.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(this::onPlayClick);
    }

    @Override
    public void bindLocation(Feeds feeds) {
        bindShareVisibility(feeds);
    }

    @Override
    public void bindTime(Feeds feeds) {
        bindText(feeds);
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Only result code 73 with a non-null bundle is handled. When a download ends, whether or
        // not it succeeded, every row is rebound so the icon shows whether the file is there.
        if (resultCode == 73 && resultData != null) {
            // Completion is signalled by the key being present, whatever its value.
            boolean isFinished = resultData.containsKey("download_completed");

            if (isFinished) {
                downloadProgress.setVisibility(View.GONE);
                feedAdapter.notifyDataSetChanged();
            } else {
                // Progress is shown only when this holder still shows the feed whose download it
                // started; a holder recycled to another feed ignores it. For example,
                // download_progress 40 sets the bar to 40.
                if (resultData.containsKey("download_progress") && video != null && video.getId().equals(downloadFeedId)) {
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setProgress(resultData.getInt("download_progress"));
                }
            }
        }
    }
}
