/*
 * Shows paged GroupModel items as grid cells and acts on the one that is tapped. In "select" mode
 * a tap hands the group back to the calling activity. Otherwise it starts GroupsDetailActivity
 * with the search key last given to setSearchKey.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import androidx.paging.PagedListAdapter;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.newfeeds.DiffCallbackFactory;
import mobi.calrono.app.util.ImageLoader;

public class GroupListAdapter extends PagedListAdapter<GroupModel, GroupListAdapter.GroupViewHolder> {

    /**
     * Target of startActivity, or of setResult and finish in select mode.
     */
    AppCompatActivity activity;
    /**
     * "select" makes a tap return a result; any other value, null included, opens the detail
     * screen.
     */
    String type;
    /**
     * Null until setSearchKey is called; passed on as the "search_key" extra.
     */
    String searchKey;

    public GroupListAdapter(AppCompatActivity activity, String type) {
        // The diff callback lets the adapter work out which items changed when a new paged list is
        // submitted.
        super(DiffCallbackFactory.getInstance().groupCallback());
        this.activity = activity;
        this.type = type;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new GroupViewHolder(inflater.inflate(R.layout.group_item_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        // In a paged adapter, getItem also tells the list which position is in view, and that
        // drives page loading.
        GroupModel group = getItem(position);
        holder.bind(group);
    }

    private void openGroup(GroupModel group) {
        // Select mode returns result code 1 with the group's id, plus its full Gson JSON under
        // "data", then closes the activity.
        if (type != null && type.equals("select")) {
            Intent intent = new Intent();
            intent.putExtra("activity", "group");
            intent.putExtra("_id", group.getId());
            intent.putExtra("data", new GsonBuilder().create().toJsonTree(group, GroupModel.class).toString());
            activity.setResult(1, intent);
            activity.finish();
        } else {
            // Outside select mode the detail screen gets the id and the current search key, which
            // may be null.
            Intent groupActivity = new Intent(activity, GroupsDetailActivity.class);
            groupActivity.putExtra("_id", group.getId());
            groupActivity.putExtra("search_key",searchKey);
            activity.startActivity(groupActivity);
        }
    }

    void setSearchKey(String query){
        this.searchKey = query;
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView profilePicView;
        TextView membersCountView;
        ImageView adminIcon;
        ImageView closedIcon;

        /**
         * The views are looked up once per holder and reused on every bind.
         */
        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_grp_name);
            TextView defText = itemView.findViewById(R.id.defText);
            profilePicView = itemView.findViewById(R.id.profilePic);
            adminIcon = itemView.findViewById(R.id.ivAdmin);
            closedIcon = itemView.findViewById(R.id.ivClosed);
            membersCountView = itemView.findViewById(R.id.membersCount);
        }

        /**
         * Fills every view in the cell from group; the member count is passed both as the plural
         * quantity and as the number shown.
         */
        public void bind(GroupModel group) {
            nameView.setText(group.getName());

            //image loading

            if (group.getProfile_pic_thumbnail() != null && !group.getProfile_pic_thumbnail().equals("")) {
                // A null or empty thumbnail falls back to ic_group_big, which also replaces any
                // image left on a recycled holder.
                ImageLoader.loadMedium(group.getProfile_pic_thumbnail(), profilePicView);
            } else {
                profilePicView.setImageDrawable(ContextCompat.getDrawable(profilePicView.getContext(), R.drawable.ic_group_big));
            }

            // The listener is set again on each bind so a recycled holder opens the group it shows
            // now.
            itemView.setOnClickListener((v) -> {
                onGroupClicked(group, v);
            });

            //admin check
            if (group.getAdmin()) {
                // Both icons are set to visible or gone on every bind because holders are reused.
                adminIcon.setVisibility(View.VISIBLE);
            } else {
                adminIcon.setVisibility(View.GONE);
            }

            //closed check
            if (group.getGroup_type() != null && "close".equals(group.getGroup_type())) {
                // Only group_type "close" shows the closed icon.
                closedIcon.setVisibility(View.VISIBLE);
            } else {
                closedIcon.setVisibility(View.GONE);
            }
            //members count
            membersCountView.setText(membersCountView.getContext().getResources().getQuantityString(R.plurals.members_with_count, group.getMember_count(), group.getMember_count()));
        }

        private void onGroupClicked(GroupModel group, View view) {
            openGroup(group);
        }
    }
}
