/*
 * Lists suggested channels with their follower counts and a follow toggle. Tapping the follow
 * button changes the count and flag locally at once, redraws the row, and then calls the follow
 * endpoint. A successful reply replaces the count with the server's figure and saves the channel
 * through the Room DAO. Tapping a row opens the channel's details screen and also watches the
 * stored copy of the channel through LiveData tied to the fragment, copying its following flag
 * back into the list when a stored row arrives.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.ChannelDetailsActivity;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ChannelSuggestionAdapter extends RecyclerView.Adapter<ChannelSuggestionAdapter.ChannelViewHolder> {

    /**
     * setChannels replaces it without sending any change notification; a null list yields zero
     * rows.
     */
    List<ChannelModel> channels;
    /**
     * Serves as the lifecycle owner for the LiveData observer, so observation ends when the
     * fragment is destroyed.
     */
    Fragment fragment;
    JSONObject accountDetails;
    Context context;

    public ChannelSuggestionAdapter(Context context, JSONObject accountDetails, Fragment fragment) {
        channels = new ArrayList<>();
        this.fragment = fragment;
        this.accountDetails = accountDetails;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        ChannelModel channel = channels.get(position);
        holder.nameText.setText(channel.getName());
        // A null count is shown as 0; counts above 1 use the plural string, while 0 and 1 both use
        // the singular one.
        int followersCount = channel.getFollowers() == null ? 0 : channel.getFollowers().intValue();
        if (followersCount > 1)
            holder.followersCountText.setText(holder.followersCountText.getContext().getResources().getString(R.string.count_followers, followersCount));
        else
            holder.followersCountText.setText(holder.followersCountText.getContext().getResources().getString(R.string.count_follower, followersCount));
        if (channel.getProfile_pic_thumbnail() == null) {
            holder.imageView.setImageResource(R.drawable.default_channel_cover_picture);
        } else {
            ImageLoader.loadImageSafely(channel.getProfile_pic_thumbnail(), holder.imageView);
        }
        if (channel.getFollowing() != null && channel.getFollowing() == true) {
            holder.followButton.setText("Following");
        } else {
            holder.followButton.setText("Follow");
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the stored copy of this channel by id; the observer below waits for
                // that copy before changing the list.
                final LiveData<ChannelModel> storedChannel = CalronoDBTools.getInstance(holder.itemView.getContext()).getEventDao().getChannel(channel.getId());
                storedChannel.observe(fragment, new Observer<ChannelModel>() {
                    @Override
                    public void onChanged(ChannelModel channelModel) {

                        // Null emissions, such as when the channel is not stored, keep the
                        // observer attached; the first non-null row copies the flag, refreshes
                        // every row and detaches the observer, so the update runs once.
                        if (channelModel != null) {
                            channel.setFollowing(channelModel.getFollowing());
                            notifyDataSetChanged();
                            storedChannel.removeObserver(this);
                        }
                    }
                });
                Intent intent = new Intent(context, ChannelDetailsActivity.class);
                intent.putExtra("_id", channel.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_suggestion_layout,
                parent, false);
        return new ChannelViewHolder(convertView);
    }

    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }

    public void setChannels(List<ChannelModel> channels) {
        this.channels = channels;
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {

        TextView followersCountText;
        TextView nameText;
        Button followButton;
        ImageView imageView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            followersCountText = (TextView) itemView.findViewById(R.id.channel_followers_count_textView);
            nameText = (TextView) itemView.findViewById(R.id.channel_name_textView);
            followButton = (Button) itemView.findViewById(R.id.channel_follow_button);
            imageView = (ImageView) itemView.findViewById(R.id.channel_imageView);

            // One listener per holder, set when the holder is created; it finds its channel
            // through the current adapter position rather than a captured item, so it stays
            // correct after recycling.
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no network the tap does nothing, leaving the count and the button
                    // unchanged.
                    if (NetworkUtils.isNetworkAvailable(view.getContext())) {
                        final int adapterPosition = getAdapterPosition();
                        if (adapterPosition < 0) {
                            return;
                        }
                        final ChannelModel channel = channels.get(adapterPosition);
                        String channelId = channel.getId();
                        JSONObject params = new JSONObject();
                        CalronoHelper.putSafe(params, "user_id", accountDetails.optString("userId"));
                        // Optimistic update: a followed channel with 5 followers shows 4 and the
                        // button reads Follow; an unfollowed channel with 5 shows 6 and the button
                        // reads Following.
                        int currentFollowers = channel.getFollowers() == null ? 0 : channel.getFollowers();
                        boolean following = channel.getFollowing() != null && channel.getFollowing();
                        if (following) {
                            channel.setFollowers(currentFollowers - 1);
                        } else {
                            channel.setFollowers(currentFollowers + 1);
                        }
                        channel.setFollowing(!following);
                        // Redraws only this row, so the new count and button text appear before
                        // the request finishes.
                        notifyItemChanged(adapterPosition);
                        ApiService apiService = RetrofitFactory.createRetrofit(context).create(ApiService.class);
                        apiService.followChannelForAccount(accountDetails.optString("accountId"),
                                accountDetails.optString("userId"), channelId).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onSuccess(final ResponseBody result) {
                                final JSONObject json;
                                try {
                                    // An unreadable body returns quietly and keeps the locally
                                    // adjusted values.
                                    json = CalronoHelper.parseJson(result.string());
                                } catch (Exception e) {
                                    return;
                                }
                                // optInt returns 0 when followers_count is absent, so a success
                                // reply without that field sets the count to 0; the channel is
                                // then written through the same DAO that the row click reads from.
                                if (json.optBoolean("success")) {
                                    channel.setFollowers(json.optInt("followers_count"));
                                    CalronoDBTools.getInstance(itemView.getContext()).getEventDao().updateChannel(channel);
                                }
                            }

                            // Network errors, failures and error replies are all ignored, so the
                            // optimistic change stays on screen.
                            @Override
                            public void onNetworkError(IOException e) {
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }

                            @Override
                            public void onError(String error) {
                            }
                        });
                    }
                }
            });
        }
    }
}
