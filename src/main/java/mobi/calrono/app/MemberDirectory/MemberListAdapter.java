/*
 * Binds pages of member records into a RecyclerView and sends taps to a profile screen or the
 * phone dialer. The host MemberListActivity is shared state: rows use its context, start its
 * intents, read its accountDetails and toggle its one progressBar. The owner calls setLoadState
 * with "loading" or "loaded". That call records the id of the current last item and rebinds every
 * row, and bind uses that id to decide whether the bar shows.
 */
package mobi.calrono.app.MemberDirectory;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.MemberDirectory.MemberModels.MemberListObj;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Owner;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.UserProfileActivity;

import org.json.JSONObject;

import com.google.gson.Gson;

public class MemberListAdapter extends PagedListAdapter<MemberListObj, MemberListAdapter.MemberViewHolder> {

    MemberListActivity activity;
    /**
     * Id of the item that was last when a page load began; null means no load is pending, which is
     * the only case where bind hides the progress bar.
     */
    String lastItemId;

    public MemberListAdapter(MemberListActivity activity) {
        super(DIFF_CALLBACK);
        this.activity = activity;
        Gson gson=new Gson();

    }

    /**
     * Reads the item at the given position and passes its _id, plus the account details as a JSON
     * string only when the host has them.
     */
    private void openProfile(int position, View view) {
        Intent intent = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
        intent.putExtra("_id", getItem(position).get_id());
        JSONObject accountDetails = activity.accountDetails;
        if(accountDetails != null) {
            intent.putExtra("accountDetailsDto", accountDetails.toString());
        }

        activity.startActivity(intent);
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, defaultText, designationText, locationText;
        ImageView phoneIcon,profileImage;
        RecyclerView interestList;
        TagsAdapter interestAdapter;
        View locationRow;

        public MemberViewHolder(final View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txt_name);
            View profilePic = itemView.findViewById(R.id.member_profile);
            designationText = itemView.findViewById(R.id.txt_designation);
            phoneIcon = itemView.findViewById(R.id.img_phone_number);
            interestList = itemView.findViewById(R.id.rv_interest);
            // Each holder gets its own horizontal list and TagsAdapter, so setting tags on one row
            // never touches another.
            interestList.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext(), RecyclerView.HORIZONTAL, false));
            interestAdapter = new TagsAdapter(activity.getApplicationContext());
            interestList.setHasFixedSize(true);
            interestList.setAdapter(interestAdapter);
            locationRow = itemView.findViewById(R.id.location);
            locationText = itemView.findViewById(R.id.txt_location);
            profileImage = itemView.findViewById(R.id.profilePic);
            defaultText = itemView.findViewById(R.id.defText);
        }

        /**
         * The intent is ACTION_DIAL, but CALL_PHONE is still checked first. Without that
         * permission, API 23 and above request it with request code 178 and do not dial on this
         * tap, and below 23 the tap does nothing.
         */
        private void dialPhone(MemberListObj item, View view){
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + item.getMobile()));

            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= 23) activity.requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 178);
            } else activity.startActivity(intent);
        }

        public void bindOwner(Owner owner) {
            // Any failure here, such as a colour string parseColor cannot read, is caught and
            // printed so the rest of bind still runs.
            try {
                profileImage.setImageResource(R.drawable.circle_vector);
                if(defaultText != null) defaultText.setText(FeedViewUtils.getInitials(owner.getName()));
                profileImage.setColorFilter(Color.parseColor(owner.getPic_color()));
                if (owner.getProfile_pic_thumbnail().equals("")) {
                    profileImage.setImageBitmap(null);
                } else {
                    // Clear the tint and initials before loading so a recycled row's colour and
                    // text do not cover the photo.
                    profileImage.setColorFilter(0);
                    if(defaultText != null) defaultText.setText("");
                    ImageLoader.loadThumbnail(owner.getProfile_pic_thumbnail(), profileImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * progressBar is one view owned by the activity. The remembered last row shows it, and
         * rows hide it only when no load is pending.
         */
        public void bind(MemberListObj item) {
            // MemberListObj is passed where an Owner is expected, so the avatar comes from the
            // fields bindOwner reads.
            bindOwner(item);

            nameText.setText(item.getName());
            designationText.setText(item.getDesignations());

            // Holders are recycled, so each optional part is set visible or gone on every bind;
            // setting only one side would keep the previous row's state.
            if(item.getLocation().equals("")) {
                locationRow.setVisibility(View.GONE);
            } else {
                locationText.setText(item.getLocation());
                locationRow.setVisibility(View.VISIBLE);
            }

            if(item.getInterests().isEmpty()) {
                interestList.setVisibility(View.GONE);
            } else {
                interestList.setVisibility(View.VISIBLE);
                List<String> interests = item.getInterests();
                interestAdapter.setTags(interests);
            }

            if(item.getMobile().equals("")) {
                phoneIcon.setVisibility(View.GONE);
            } else {
                phoneIcon.setVisibility(View.VISIBLE);
                // The listener is set only when a number exists; a hidden icon keeps its old
                // listener but, being gone, cannot be tapped.
                phoneIcon.setOnClickListener(v -> dialPhone(item, v));
            }

            // show the loading indicator on the row that was last when the next page started loading
            if(lastItemId != null && item.get_id().equals(lastItemId)) activity.progressBar.setVisibility(View.VISIBLE);
            else if(lastItemId == null) activity.progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Both checks return false, so DiffUtil treats every item in a newly submitted list as
     * different from the old one.
     */
    private static DiffUtil.ItemCallback<MemberListObj> DIFF_CALLBACK = new DiffUtil.ItemCallback<MemberListObj>() {
        @Override
        public boolean areItemsTheSame(MemberListObj oldItem, MemberListObj newItem) {
            return false;
        }

        @Override
        public boolean areContentsTheSame(MemberListObj oldItem, MemberListObj newItem) {
            return false;
        }
    };

    /**
     * Example: with 20 items loaded, "loading" stores the 20th item's id and the rebind shows the
     * bar on that row. "loaded" clears the id so the next bind hides the bar. An empty list or a
     * null last item leaves the id null, and any other string changes nothing but still rebinds.
     */
    public void setLoadState(String state) {
        switch (state) {
            case "loading":
                if(getItemCount() > 0 && getItem(getItemCount()-1) != null) lastItemId = getItem(getItemCount()-1).get_id();
                else lastItemId = null;
                break;
            case "loaded":
                lastItemId = null;
                break;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        holder.bind(getItem(position));
        // The click handler captures the position at bind time and is replaced on every bind.
        holder.itemView.setOnClickListener(v -> openProfile(position, v));
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.member_row_item, parent, false);
        return new MemberViewHolder(item);
    }
}
