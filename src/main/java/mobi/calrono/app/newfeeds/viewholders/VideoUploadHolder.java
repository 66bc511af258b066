/*
 * Feed row for a video post that is still uploading. bindComments hides the like/comment and
 * overflow controls and shows a frame taken from the local video file. It then attaches to the
 * upload task that UploadManager.find returns for the video's file UUID. The task reports through
 * a wrapper listener, which forwards to this holder's own UploadListener methods only while
 * currentTask still points to that task; progress fills the bar, and a null server response resets
 * it. bindMenu and onUploadTaskReady do nothing, and the constructor sets no open-feed listener on
 * the content view.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.VideoObj;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.appsv2.u4.UploadListener;
import mobi.calrono.appsv2.u4.UploadManager;
import mobi.calrono.appsv2.u4.UploadTask;

import org.json.JSONObject;

public class VideoUploadHolder extends FeedViewHolder implements UploadListener {

    /**
     * Taken from the fragment at construction and used by extractThumbnail to open the video URI.
     */
    private Context context;
    private View likeCommentSection;
    private ProgressBar uploadProgressBar;
    private ImageView thumbPreview;
    private VideoObj currentVideo;
    private Feeds currentFeeds;
    /**
     * Compared by reference inside the wrapper listener. It is replaced on every bindComments, and
     * set to null when no task is found.
     */
    private UploadTask currentTask;
    /**
     * Holds the fragment passed to the constructor; onResponseReceived checks isAdded on it.
     */
    Fragment fragment3;

    public VideoUploadHolder(final View itemView, final Fragment fragment, final FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
        this.context = fragment.getContext();
        this.fragment3 = fragment;

        likeCommentSection = itemView.findViewById(R.id.likeCommentSection);
        thumbPreview = itemView.findViewById(R.id.thumbPrev);
        uploadProgressBar = itemView.findViewById(R.id.upload_progress);

        setClickListeners();
    }

    /**
     * Reads one frame from the file at path. The retriever is released in finally in every case
     * and any exception from release is swallowed, but an exception from setDataSource or
     * getFrameAtTime still propagates to bindComments.
     */
    private void extractThumbnail(String path) {
        System.out.println("addThumbnailObserver START");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        try {
            retriever.setDataSource(context, Uri.parse(path));
            bitmap = retriever.getFrameAtTime();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        System.out.println("addThumbnailObserver END");
        // A null frame leaves the image view unchanged.
        if (bitmap != null) thumbPreview.setImageBitmap(bitmap);
    }

    @Override
    public void bindShare(final Feeds data) {
        bindPins(data);
    }

    @Override
    public void bindMenu(Feeds feeds) {

    }

    @Override
    public void bindLikes(final Feeds data) {
        bindLikeState(data);
    }

    @Override
    public void bindAuthor(final Feeds data) {
        bindDate(data);
    }

    @Override
    public void bindContent(final Feeds data) {
        bindOwnerActions(data);
    }

    @Override
    public void onResponseReceived(JSONObject data) {
        // Responses that arrive after the fragment is detached are dropped before any view is
        // touched.
        if (!fragment3.isAdded()) {
            return;
        }
        // Only a null response counts as a failure; a non-null one changes nothing here.
        if (data == null) {
            onUploadFailed();
        }
    }

    @Override
    public void onProgressUpdated(int percent) {
        // The max is set on every update so that the percentage maps straight onto the bar: 37
        // fills 37 of 100.
        uploadProgressBar.setMax(100);
        // setProgress(int, boolean) exists from API 24 (N), so older devices get the unanimated
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uploadProgressBar.setProgress(percent, true);
        } else {
            uploadProgressBar.setProgress(percent);
        }
        System.out.println("addThumbnailObserver -- Uploading:  " + percent);
    }

    @Override
    public void bindTags(final Feeds data) {
        bindCommentCount(data);
    }

    @Override
    public void bindHeader(Feeds data) {
        bindSource(data);
    }

    @Override
    public void onUploadFailed() {
        uploadProgressBar.setProgress(0);
    }

    @Override
    public void onUploadTaskReady(final UploadTask task) {

    }

    @Override
    public void bindComments(final Feeds videoPostModel) {

        // These controls are hidden on every bind of this row type.
        likeCommentSection.setVisibility(View.GONE);
        overflowButton.setVisibility(View.GONE);

        currentFeeds = videoPostModel;
        // Only the first video is used, cast to VideoObj, and its id is then overwritten with the
        // post's id.
        currentVideo = (VideoObj) videoPostModel.getVideos().get(0);
        System.out.println("addThumbnailObserver --  videoPostModel.getVideos().size(), " + currentFeeds.getVideos().size() + "******* " + "videoPostModel.getVideos().get(0)" + currentVideo);
        currentVideo.setId(videoPostModel.getId());

        extractThumbnail(currentVideo.getFilepath());
        thumbPreview.setVisibility(View.VISIBLE);
        System.out.println("addThumbnailObserver -- " + "videos.FileUUID  " + currentVideo.getFileUuid());
        System.out.println("addThumbnailObserver -- " + "videos.FileUUID  " + currentVideo.getFileUuid());

        UploadTask task = UploadManager.find(currentVideo.getFileUuid());
        System.out.println("addThumbnailObserver -- " + "params:  " + task);
        // Assigned before the listener is attached. If find returns null, the wrapper of any
        // earlier task sees a mismatch and stops forwarding.
        currentTask = task;
        // Reset so that a recycled row starts empty until the task reports progress.
        uploadProgressBar.setProgress(0);

        if (task != null) {
            // Calls reach this row only while it is still bound to the task's video.
            task.setListener(new UploadListener() {
                @Override
                public void onUploadTaskReady(UploadTask readyTask) {
                    if (currentTask == task) VideoUploadHolder.this.onUploadTaskReady(readyTask);
                }

                @Override
                public void onResponseReceived(JSONObject serverResponse) {
                    if (currentTask == task) VideoUploadHolder.this.onResponseReceived(serverResponse);
                }

                @Override
                public void onProgressUpdated(int percent) {
                    if (currentTask == task) VideoUploadHolder.this.onProgressUpdated(percent);
                }

                @Override
                public void onUploadFailed() {
                    if (currentTask == task) VideoUploadHolder.this.onUploadFailed();
                }
            });
        } else {
            System.out.println("addThumbnailObserver -- " + "NO PARAMS");
        }
    }


    @Override
    public void bindLocation(final Feeds data) {
        bindShareVisibility(data);
    }

    @Override
    public void bindTime(final Feeds data) {
        bindText(data);
    }
}
