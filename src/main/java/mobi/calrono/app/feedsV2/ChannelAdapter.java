/*
 * Shows channels as tiles in a paged RecyclerView and turns taps on them into navigation or follow
 * changes. Each tile's bind fills in the name, follower count, thumbnail and icons, and picks the
 * follow or following button from the model's flag. Tapping the tile either returns the channel to
 * the calling activity or opens its details, depending on mode. Both follow buttons go through
 * FollowClickListener, which calls sendFollowRequest. When the server reports success,
 * toggleFollowLocally flips the model's flag, writes it to the database in the background, then
 * rebinds the list.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import androidx.paging.PagedListAdapter;

import java.io.IOException;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.newfeeds.DiffCallbackFactory;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.TaskCallback;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.TagSearchActivity;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * mode "select" makes a tile tap hand the channel back as an activity result; any other value,
 * including null, opens the details screen. fragment is read only for its tags when the host is a
 * TagSearchActivity.
 */
public class ChannelAdapter extends PagedListAdapter<ChannelModel, ChannelAdapter.ChannelViewHolder> {

    BaseActivity activity;
    ChannelListFragment fragment;
    String mode;
    String searchKey;

    /**
     * Views are looked up once per inflated tile. Holders are recycled, so bind sets every button
     * and icon visibility in both branches, so that state left over from an earlier channel is
     * never kept.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder{
        ImageView imageView, adminIcon, orgIcon;
        TextView nameView;
        TextView followersView, orgLabel;
        Button followButton, followingButton;
        public ChannelViewHolder(View itemView) {
            super(itemView);
            adminIcon = itemView.findViewById(R.id.img_admin);
            nameView = itemView.findViewById(R.id.channel_name_textView);
            orgIcon = itemView.findViewById(R.id.img_org);
            followersView = itemView.findViewById(R.id.channel_followers_count_textView);
            imageView = itemView.findViewById(R.id.channel_imageView);
            followButton = itemView.findViewById(R.id.channel_follow_button);
            followingButton = itemView.findViewById(R.id.channel_following);
            orgLabel = itemView.findViewById(R.id.orgChannelLbl);
        }
        public void bind(final ChannelModel model) {
            nameView.setText(model.getName());
            // The count is both the plural quantity and the format argument. For example, 1
            // follower picks the singular form and 12 picks the plural; a null count is shown
            // through the zero form.
            if (model.getFollowers() != null){
                this.followersView.setText(activity.getResources()
                    .getQuantityString(R.plurals.follower_with_count, model.getFollowers().intValue(), model.getFollowers()));
            }
            else
                this.followersView.setText(activity.getResources()
                    .getQuantityString(R.plurals.follower_with_count, 0, 0));
            // The organization label is hidden on every bind; only orgIcon marks organization
            // channels.
            orgLabel.setVisibility(View.GONE);

            // Subscribe Option
            if (model.getFollowing() != null && model.getFollowing()){
                followingButton.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.GONE);
            }else {
                followButton.setVisibility(View.VISIBLE);
                followingButton.setVisibility(View.GONE);
            }

            // This runs after the following/follow choice on purpose, so an organization channel
            // hides both buttons whatever its following flag is.
            if (model.getPrivacy() != null && model.getPrivacy().equals("organization")){
                followButton.setVisibility(View.GONE);
                followingButton.setVisibility(View.GONE);
                orgIcon.setVisibility(View.VISIBLE);
            }else
                orgIcon.setVisibility(View.GONE);

            if (model.getAdmin()){
                adminIcon.setVisibility(View.VISIBLE);
            }else
                adminIcon.setVisibility(View.GONE);

            // Profile Picture
            if (model.getProfile_pic_thumbnail() != null) {
                ImageLoader.loadMedium(model.getProfile_pic_thumbnail(), imageView);
            } else {
                imageView.setImageResource(R.drawable.default_channel_cover_picture);
            }
            // A new listener is attached on each bind so it captures this tile's current model
            // rather than the one the recycled holder showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In select mode the result carries "activity"="channel", the channel id and
                    // the whole model as Gson JSON under "data", with result code 1, and then the
                    // host activity is finished.
                    if (mode != null && mode.equals("select")){
                        Intent intent = new Intent();
                        intent.putExtra("activity","channel"); // Tells where the data belongs to
                        intent.putExtra("_id", model.getId());
                        String s = new GsonBuilder().create().toJsonTree(model, ChannelModel.class).toString();
                        intent.putExtra("data", s); // channel data in json format
                        activity.setResult(1, intent);
                        activity.finish();
                    }else{
                        Intent intent = new Intent(activity, ChannelDetailsActivity.class);
                        intent.putExtra("_id", model.getId());
                        intent.putExtra("search_key", searchKey);
                        // Both branches start the details screen with request code 3; only a
                        // TagSearchActivity host also passes the fragment's tag pins as a JSON
                        // string.
                        if (activity instanceof TagSearchActivity){
                            intent.putExtra("pins", fragment.tags.toString());
                            activity.startActivityForResult(intent, 3);
                        }else
                            activity.startActivityForResult(intent, 3);
                    }
                }
            });

            //Click Listeners
            followButton.setOnClickListener(followClickListener(model));
            // The same listener type serves both buttons; it reads the model's following flag at
            // click time to decide between follow and unfollow.
            followingButton.setOnClickListener(followClickListener(model));
        }
    }

    public ChannelAdapter(BaseActivity activity, String mode, ChannelListFragment fragment) {
        // The diff callback lets PagedListAdapter work out which tiles changed when a new list is
        // submitted, instead of redrawing them all.
        super(DiffCallbackFactory.getInstance().channelCallback());
        this.activity = activity;
        this.mode = mode;
        this.fragment = fragment;
    }

    void setSearchKey(String searchKey){
        this.searchKey = searchKey;
    }

    /**
     * Both follow and unfollow go through this same followChannel call. The local flag changes
     * only when the JSON body has "success" true. onError, onFailure, onNetworkError and a body
     * read failure leave the tile unchanged and show nothing.
     */
    final void sendFollowRequest(final ChannelModel model){
        // Is there internet connection ?
        if(NetworkUtils.isOnline(activity.getApplicationContext())) {
            ApiService apiService = RetrofitFactory.createRetrofit(activity).create(ApiService.class);
            apiService.followChannel(model.getId()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    try {
                        JSONObject object = CalronoHelper.parseJson(responseBody.string());
                        boolean success = object.optBoolean("success");
                        if (success){
                            toggleFollowLocally(model);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message) {}

                @Override
                public void onFailure(Throwable t) {}

                @Override
                public void onNetworkError(IOException e) {}
            });
        }else {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void toggleFollowLocally(ChannelModel model) {
        AsyncRunner asyncRunner = new AsyncRunner();
        asyncRunner.execute(new TaskCallback<Boolean, Void>() {
            @Override
            public Boolean runInBackground(Void... parm) {
                // Null counts as not following, so null becomes true, true becomes false and false
                // becomes true. The same model object sits in the paged list, so the rebind below
                // reads the new value.
                model.setFollowing(!Boolean.TRUE.equals(model.getFollowing()));
                // The channel row is updated first and then synced by id. Both run here on the
                // background side of AsyncRunner, off the UI thread.
                CalronoDBTools.getInstance(activity.getApplicationContext()).getEventDao().updateChannel(model);
                CalronoDBTools.getInstance(activity.getApplicationContext()).getEventDao().syncChannelById(model.getId());
                return true;
            }

            @Override
            public void onResult(Boolean result) {
                // Rebinding every visible tile swaps the follow/following buttons of the changed
                // channel. onError leaves the view as it was.
                notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    public View.OnClickListener followClickListener(final ChannelModel model){
        return new FollowClickListener(this, model);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        holder.bind(getItem(position));

    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_thumb_item, parent, false);
        return new ChannelViewHolder(v);
    }
}
