/*
 * Binds a section that shows posts in a horizontal list under a clickable header. The constructor
 * builds one PostsAdapter per holder from the fragment and account details, and bind swaps in each
 * section's posts and rewires the header. A child attach listener works with the shared
 * VideoPlayerManager singleton. Video rows that come back into view show their preview and play
 * button again. When a row leaves the window and it is the one whose video is playing, that
 * playback is detached and saved.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.MyFeedsActivity;
import mobi.calrono.app.feedsV2.models.PostFieldsModel;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayPostModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.PostsAdapter;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONObject;

public class FeedsSectionViewHolder extends BaseViewHolder {
    TextView header;
    RecyclerView recyclerView;
    PostsAdapter feedsAdapter;

    public FeedsSectionViewHolder(View itemView, CalronoMyDayFragment fragment, JSONObject
            accountDetails) {
        super(itemView);
        header = itemView.findViewById(R.id.recyclerview_header_textView);
        recyclerView = itemView.findViewById(R.id.generic_recyclerview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView
                .getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The inner list's own size does not depend on its adapter's content, so RecyclerView can
        // skip relayout of the list itself when the posts change.
        recyclerView.setHasFixedSize(true);
        feedsAdapter = new PostsAdapter(fragment, accountDetails);
        recyclerView.setAdapter(feedsAdapter);

        // Registered once per holder; it keeps working across every later bind because the same
        // RecyclerView and adapter are reused.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView
                .OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Relies on PostsAdapter storing the VideoViewHolder as the row view's tag; rows
                // tagged otherwise are left alone. Showing the thumbnail and play button again
                // gives a returning row its still preview instead of a player view.
                if (view.getTag() instanceof PostsAdapter.VideoViewHolder) {
                    PostsAdapter.VideoViewHolder holder = (PostsAdapter.VideoViewHolder) view.getTag();
                    holder.thumbPrev.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                VideoPlayerManager manager = VideoPlayerManager.getInstance();
                // Nothing is playing, so no row can own the playback and there is nothing to
                // detach.
                if (!manager.playing) {
                    return;
                }
                if (view.getTag() instanceof PostsAdapter.VideoViewHolder) {
                    Log.i("postHeight", "onChildViewDetachedFromWindow: ");
                }
                // The holder is found again from the adapter position, and only a VideoViewHolder
                // there is checked further.
                int position = recyclerView.getChildAdapterPosition(view);
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition
                        (position);
                if (holder instanceof PostsAdapter.VideoViewHolder) {
                    // Only the row whose first video id matches the manager's currentId hands its
                    // playback to detachAndSave. Scrolling any other video row away leaves the
                    // current playback alone.
                    if (manager.playing && feedsAdapter.getFirstVideo(position).getId().equals
                            (manager.currentId)) {
                        manager.detachAndSave();
                    }
                }
            }
        });
    }

    /**
     * With exactly one field, a "group" type opens group details and a "channel" type opens
     * channel details. Any other type, or a null type, does nothing. Null, empty or multi-field
     * lists open the full feeds screen. The context must be a CalronoLandingFragmentActivity, or
     * the cast throws.
     */
    private void openFeedDetails(List<PostFieldsModel> fields) {
        CalronoLandingFragmentActivity activity = (CalronoLandingFragmentActivity) itemView.getContext();
        if (fields != null && fields.size() == 1) {
            PostFieldsModel model = fields.get(0);
            if (model.getType() != null && model.getType().equals("group")) {
                ActivityLauncher.openGroupDetails(activity, model.getId(), "group_details", model.getName());
            } else if (model.getType() != null && model.getType().equals("channel")) {
                ActivityLauncher.openChannelDetails(activity, model.getId());
            }
        } else {
            Intent intent = new Intent(activity, MyFeedsActivity.class);
            intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
            activity.startActivity(intent);
        }
    }

    /**
     * The model must be a MyDayPostModel or the cast throws. notifyDataSetChanged redraws the
     * whole inner list. The header listener is replaced on each bind, so a click always uses the
     * fields of the model bound last.
     */
    @Override
    public void bind(MyDayBaseModel modelObject) {
        MyDayPostModel myDayPostModel = (MyDayPostModel) modelObject;
        header.setText(modelObject.name);
        feedsAdapter.setPosts(myDayPostModel.results);
        feedsAdapter.notifyDataSetChanged();
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedDetails(myDayPostModel.fields);
            }
        });
    }
}
