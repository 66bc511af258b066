/*
 * Binds a list of feed channels to row views and handles following and unfollowing them. getView
 * fills each recycled row from a FeedChannel, stores the row position as the tag of both follow
 * buttons, and attaches listeners that send clicks to onFollowButtonClick. Following happens at
 * once. Unfollowing goes through a confirmation dialog whose confirm button calls followChannel,
 * and is refused for a sole admin. Both paths post to the same follow endpoint, flip the item's
 * flag without waiting for the reply, refresh the list and save the item through ChannelStore.
 */
package mobi.calrono.app.feeds;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONObject;

public class ChannelAdapter extends FeedListAdapter  {

	/**
	 * Supplies the layout inflater and resources, plus the accountDetails JSON whose accountId and
	 * userId build each request URL.
	 */
	FeedBaseActivity activity;
    /**
     * Local store that receives every toggled channel, so the saved copy matches what the list
     * shows.
     */
    ChannelStore channelHelper;
	
	ChannelAdapter(FeedBaseActivity activity, List<FeedChannel> commentItems) {
		super(activity, commentItems);
		this.activity = activity;
        this.channelHelper = new ChannelStore(activity);
	}

	/**
	 * The position comes from the tag that getView put on the clicked button, so the tag must hold
	 * an int string for a current index. There are three cases. A following sole admin gets a
	 * toast and nothing else. Any other following user gets a confirmation dialog. A user who is
	 * not following sends a follow request at once.
	 */
	private void onFollowButtonClick(View view) {
        int position = Integer.parseInt(view.getTag().toString());
        final FeedChannel channelItem = commentItems.get(position);

        if (channelItem.isFollowing() == true) {
            // For example, an admin with getAdminCount() of 1 sees the unfollow_failed toast,
            // while one with a count of 2 gets the dialog.
            if (channelItem.isAdmin() == true && channelItem.getAdminCount() <= 1) {
                Toast.makeText(activity.getApplicationContext(), R.string.unfollow_failed, Toast.LENGTH_LONG).show();
            } else {
                View.OnClickListener listener = new View.OnClickListener() {
                    public void onClick(View v) {
                        followChannel(channelItem, position, v);
                    }
                };

                FeedViewUtils.showDialogSafely(activity, activity.getString(R.string.unfollow_msg), R.drawable.icon_channel_header, activity.getResources().getColor(R.color.channel_header), listener, null, activity.getString(R.string.unfollow));
            }
        } else {
            String channelId = channelItem.getChannelId();
            JSONObject data = new JSONObject();
            JSONObject request = new JSONObject();

            // The body carries the user id; optString yields an empty string if accountDetails
            // lacks the key.
            CalronoHelper.putSafe(data, "user_id", activity.accountDetails.optString("userId"));

            CalronoHelper.putSafe(request, "data", data);
            // The URL takes the form baseUrl +
            // "feeds/{accountId}/{userId}/follow/channel/{channelId}/".
            CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/follow/" + "channel" + "/" + channelId + "/");

            new PostToServerTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId")).execute(request);
            // The flag is flipped right after the request starts, without waiting for the server,
            // so the row shows the new state at once.
            channelItem.setFollowing(!channelItem.isFollowing());

            ChannelAdapter.this.notifyDataSetChanged();
            channelHelper.update(channelItem);
            ChannelAdapter.this.commentItems.set(position, channelItem);
        }
    }

    /**
     * Runs only from the confirmation dialog, so the item is being followed and the toggle turns
     * following off. It posts to the same URL as a follow, but with no data object. It then
     * repeats the local update steps before closing the dialog.
     */
    private void followChannel(final FeedChannel channelItem, final int position, final View v) {
        String channelId = channelItem.getChannelId();
        JSONObject request = new JSONObject();

        CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/follow/" + "channel" + "/" + channelId + "/");

        new PostToServerTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId")).execute(request);
        channelItem.setFollowing(!channelItem.isFollowing());

        ChannelAdapter.this.notifyDataSetChanged();
        channelHelper.update(channelItem);
        ChannelAdapter.this.commentItems.set(position, channelItem);
        // Closes the dialog held in FeedViewUtils.currentDialog once the toggle is done; this step
        // expects that field to be set.
        FeedViewUtils.currentDialog.hide();
    }

	/**
	 * Each call builds a new listener, and each one sends the click to onFollowButtonClick, which
	 * finds the item from the clicked view's tag.
	 */
	public View.OnClickListener getFollowClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                onFollowButtonClick(v);
			}
		};
	}

	@Override
	public int getCount() {
		return commentItems.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChannelViewHolder holder;
		// A new row is inflated and its views are looked up once, then the holder is kept as the
		// view's tag; a recycled row gets its holder back from that tag.
		if (convertView == null) {
			LayoutInflater vi = activity.getLayoutInflater();
			convertView = vi.inflate(R.layout.list_channel, parent, false);
			holder = new ChannelViewHolder();

			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.extraInfoView = (TextView) convertView.findViewById(R.id.extra_info);
			holder.coverPicView = (ImageView) convertView.findViewById(R.id.coverPic);
			holder.profilePicView = (CircularImageView) convertView.findViewById(R.id.profilePic);
			holder.adminIconView = (ImageView) convertView.findViewById(R.id.adminIcon);
			holder.channelItemBackground = (RelativeLayout) convertView.findViewById(R.id.channelItemBackground);
			holder.followersCountView = (TextView) convertView.findViewById(R.id.followersCount);
			holder.followersView = (TextView) convertView.findViewById(R.id.followers);
			holder.followingLayout = (LinearLayout) convertView.findViewById(R.id.following);
            holder.followLayout = (LinearLayout) convertView.findViewById(R.id.followLayout);
            holder.profileSectionView = convertView.findViewById(R.id.profileSection);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);

			convertView.setTag(holder);
		} else {
			holder = (ChannelViewHolder) convertView.getTag();
		}
		FeedChannel channel = commentItems.get(position);	
		holder.nameView.setText(channel.getName() + "  ");
		// Tags are reset on every bind because a recycled row may now show a different position,
		// and the click handler reads them back.
		holder.followingLayout.setTag(position);
        holder.followLayout.setTag(position);

		// getHashtag must not return null; an empty string hides the line.
		if (!channel.getHashtag().equals("")) {
			holder.extraInfoView.setText(channel.getHashtag());
			holder.extraInfoView.setVisibility(View.VISIBLE);
		} else {
			holder.extraInfoView.setVisibility(View.GONE);
		}
		
		// One of the two buttons is shown, chosen by isFollowing, before the privacy check below
		// may hide the following button.
		if (channel.isFollowing()) {
            holder.followingLayout.setVisibility(View.VISIBLE);
            holder.followLayout.setVisibility(View.GONE);
		} else {
            holder.followingLayout.setVisibility(View.GONE);
            holder.followLayout.setVisibility(View.VISIBLE);
		}

		if (channel.isAdmin()) {
			holder.adminIconView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so the layout does not shift between admin and
			// non-admin rows.
			holder.adminIconView.setVisibility(View.INVISIBLE);
		}

        // For channels with organization privacy, the following button is hidden and disabled even
        // when isFollowing is true, so a followed organization channel shows neither button.
        if (channel.getPrivacy().equals("organization")) {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.orgchannel_vector, 0);
            holder.followingLayout.setEnabled(false);
            holder.followingLayout.setVisibility(View.GONE);
        } else {
            // A recycled row may have shown an organization channel, so the drawable and enabled
            // state are reset here.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.followingLayout.setEnabled(true);
        }

        FeedViewUtils.bindProfilePicOnly(holder.profileSectionView, channel.getJson());

		// While a cover picture loads, the fallback background is hidden and the progress bar is
		// shown; success hides the bar, and an error brings the background back.
		if (!channel.getCoverPic().equals("")) {
            holder.channelItemBackground.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
			Uri profilePicUri = Uri.parse(channel.getCoverPic());
			Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    holder.channelItemBackground.setVisibility(View.VISIBLE);
                }
            };
			ImageLoader.loadFullWithCallback(profilePicUri.toString(), holder.coverPicView, callback);
		} else {
			// With no cover URL, a built-in drawable picked by getCoverPicId is shown with the
			// background visible.
			holder.channelItemBackground.setVisibility(View.VISIBLE);
			holder.coverPicView.setImageResource(FeedViewUtils.getDefaultChannelDrawable(channel.getCoverPicId()));
		}
		
		holder.followingLayout.setOnClickListener(getFollowClickListener());
        holder.followLayout.setOnClickListener(getFollowClickListener());

		// Concatenating with "" passes a String, since setText with a bare int would treat it as a
		// string resource id.
		holder.followersCountView.setText("" + channel.getFollowers());
		// The plural form follows the count, so 1 follower and 5 followers can get different
		// wording.
		holder.followersView.setText(activity.getResources().getQuantityString(R.plurals.follower, channel.getFollowers()));
		
		return convertView;
	}

	/**
	 * Caches each row's child views so getView need not look them up again on recycled rows.
	 */
	static class ChannelViewHolder {
		private TextView nameView;
		private TextView extraInfoView;
		private CircularImageView profilePicView;
		private ImageView coverPicView;
		private ImageView adminIconView;
		private RelativeLayout channelItemBackground;
		private TextView followersCountView;
		private TextView followersView;
		private LinearLayout followingLayout;
		private LinearLayout followLayout;
        private View profileSectionView;
		private ProgressBar progressBar;
	}
}
