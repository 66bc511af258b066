/*
 * Base fragment for feed screens: it inflates the feed layout once, keeps its views in public
 * fields for subclasses, and handles results from the comment and video screens. A comment result
 * writes the returned comment count into the local event and group stores. Request 104 detaches
 * the shared video player and, on RESULT_OK, seeks the player to the returned pause position and
 * resumes it. Pausing the fragment detaches the player and saves its state, and destroying the
 * fragment clears the positions the player has saved.
 */
package mobi.calrono.app.newfeeds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedItemsAdapter;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.room.CalronoDBTools;

public class BaseFeedFragment extends Fragment {

    public FeedsAdapter adapter;
    public LinearLayoutManager layoutManager;
    public View rootView;
    public RecyclerView recyclerView;
    public View emptyView;
    public SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton fabBtn;
    BaseActivity activity;
    public TextView newPostsButton;
    com.google.gson.Gson gson = new com.google.gson.Gson();
    HashMap<String,Boolean> isLoadingMap = new HashMap<>();
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 marks a comment screen that returned a count; the count falls back to 0
        // when the extra is missing.
        if (requestCode == FeedItemsAdapter.commentRequestCode && resultCode == 1) {
            int count = data.getIntExtra("comment_count", 0);
            String id = data.getStringExtra("_id");
            String type = data.getStringExtra("type");
            // Both stores are updated only when a type came back; the group store is keyed by id
            // alone.
            if (type != null) {
                CalronoDBTools.getInstance(getContext()).getEventDao().updateCommentCount(id, type, count);
                CalronoDBTools.getInstance(getContext()).getGroupDao().updateCommentCount(id, count);
            }
        } else if (requestCode == 104) {
            VideoPlayerManager videoPlayerManager = VideoPlayerManager.getInstance();
            // The player is detached and saved before any result code is looked at, so this
            // happens even for cancelled results.
            VideoPlayerManager.getInstance().detachAndSave();
            if (resultCode == Activity.RESULT_OK) {
                if (videoPlayerManager.getPlayer() != null) {
                    // A missing pause position falls back to 0, so the player is then sought to
                    // the start.
                    Long res = data.getLongExtra("pausepos", 0);
                    if (res != null) {
                        videoPlayerManager.player.seekTo(res);
                        videoPlayerManager.getPlayer().setPlayWhenReady(true);
                    }
                }
            } else if (resultCode == 105) {
                videoPlayerManager.detachAndSave();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // positions belongs to the singleton manager, so it outlives this fragment unless it is
        // cleared here.
        VideoPlayerManager.getInstance().positions.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared player is detached and its state saved whenever the fragment leaves the
        // foreground.
        VideoPlayerManager.getInstance().detachAndSave();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated only on the first call; later calls return the same rootView with
        // its fields already bound, so a subclass can use them right after calling super.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.feed_fragment_new, container, false);
            bindViews();
        }
        return rootView;
    }

    public void bindViews() {

        final View progressBottom = rootView.findViewById(R.id.progressBottom);
        emptyView = rootView.findViewById(R.id.empty);
        recyclerView = rootView.findViewById(R.id.feedsList);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);

        fabBtn = rootView.findViewById(R.id.fab_btn);
        newPostsButton = rootView.findViewById(R.id.btn);
    }

    /**
     * Empty hook; FeedListFragment calls it when it starts observing the online feed.
     */
    public void onSetupDone() {

    }
}
