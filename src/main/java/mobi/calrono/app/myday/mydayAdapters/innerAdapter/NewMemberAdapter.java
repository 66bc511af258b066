/*
 * Lists newly joined members, each with an avatar, name, designation and a follow button, plus
 * either call and WhatsApp buttons in "social" mode or a wish box in any other mode. setMembers
 * must run before the first bind, because onBindViewHolder calls mode.equals. Per-row state lives
 * in three places: the text typed in the wish box, written into each member by the holder's
 * TextWatcher and restored on bind; the following flag, flipped on the model when follow is
 * tapped; and wishedIds, which records members whose wish has been sent. Follow taps post to the
 * server, and wishes go out through MessageSender.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feedsV2.models.UserDetailsModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.myday.utils.AvatarUtils;
import mobi.calrono.app.myday.utils.MessageSender;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.UserProfileActivity;

import org.json.JSONObject;

public class NewMemberAdapter extends RecyclerView.Adapter<NewMemberAdapter.NewMemberViewHolder> {
    Context context;
    /**
     * Members being shown. A null list gives zero rows.
     */
    List<UserDetailsModel> members = new ArrayList<>();
    /**
     * Supplies accountId and userId for the follow URL. It is also passed whole to the profile
     * screen and to MessageSender.
     */
    JSONObject accountDetails;
    /**
     * "social" shows call and WhatsApp buttons; any other value shows the wish section. This is
     * set only by setMembers.
     */
    private String mode;
    /**
     * Ids of members already wished. Bind reads this set so the "sent" state survives view
     * recycling. It lives only as long as this adapter instance.
     */
    private final Set<String> wishedIds = new HashSet<>();

    public NewMemberAdapter(Context context, JSONObject accountDetails) {
        this.context = context;
        this.accountDetails = accountDetails;
    }

    /**
     * Flips the member's following flag locally, treating null as not following so the first tap
     * sets it to true. It then posts the follow request and redraws every row so the button reads
     * "Following" or "Follow". The local flag changes before the server replies, and this method
     * never reads the reply.
     */
    private void onFollowClicked(UserDetailsModel member, View v) {
        Log.i("tag", "ChannelViewHolderInner: ");
        if (member.getFollowing() == null) member.setFollowing(true);
        else member.setFollowing(!member.getFollowing());
        JSONObject jsonData = new JSONObject();
        JSONObject dataObject = new JSONObject();
        // The body is {"data": {"user_id": <userId>}}, sent to baseUrl +
        // "feeds/<accountId>/<userId>/follow/<member id>/".
        CalronoHelper.putSafe(jsonData, "user_id", accountDetails.optString("userId"));
        CalronoHelper.putSafe(dataObject, "data", jsonData);
        CalronoHelper.putSafe(dataObject, "url",
                AppConstants.baseUrl+"feeds/"+
                        accountDetails.optString("accountId")+"/"+
                        accountDetails.optString("userId")+
                        "/follow/"+member.get_id()+"/");
        new PostToServerTask(context, 1, accountDetails
                .optString("accountId"))
                .execute(dataObject);

        notifyDataSetChanged();
    }

    /**
     * Opens the member's profile by id. Account details are attached as a JSON string only when
     * they are present.
     */
    private void openProfile(UserDetailsModel member, View v) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("_id", member.get_id());
        if (accountDetails != null) intent.putExtra("accountDetailsDto", accountDetails.toString());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public void onBindViewHolder(
            @NonNull  NewMemberViewHolder holder, int position) {
        final UserDetailsModel member = members.get(position);
        AvatarUtils.setAvatarRect(holder.avatarImage, member.getProfile_pic_thumbnail(), member.getName(), member.getPic_color());
        holder.nameText.setText(member.getName());
        holder.roleText.setText(member.getDesignations());
        // The member's message is used as the hint, which the send button falls back to when
        // nothing has been typed.
        holder.wishInput.setHint(member.getMessage());
        if (member.getFollowing() != null && member.getFollowing()) {
            holder.followButton.setText("Following");
        } else {
            holder.followButton.setText("Follow");
        }
        // Restores the text typed earlier for this member. Otherwise it clears the box so a
        // recycled row does not show another member's text.
        if (members.get(position).getTestEntered() != null && members.get(position).getTestEntered().length() > 0)  {
            holder.wishInput.setText(member.getTestEntered());
        } else {
            holder.wishInput.setText("");
        }
        // Mode must be non-null here. In the wish branch, wishedIds then decides between the wish
        // box and the "sent" text.
        if (mode.equals("social")) {
            holder.wishSection.setVisibility(View.GONE);
            holder.callButton.setVisibility(View.VISIBLE);
            holder.whatsAppButton.setVisibility(View.VISIBLE);
        } else {
            holder.wishSection.setVisibility(View.VISIBLE);
            holder.callButton.setVisibility(View.GONE);
            holder.whatsAppButton.setVisibility(View.GONE);
            // The "wished" state is kept per member id, which the send button records. It
            // replaces the wish section with the "sent" text.
            if (wishedIds.contains(member.get_id())) {
                holder.wishSection.setVisibility(View.GONE);
                holder.wishSentText.setVisibility(View.VISIBLE);
            } else {
                holder.wishSection.setVisibility(View.VISIBLE);
                holder.wishSentText.setVisibility(View.GONE);
            }
        }
        // The dialing code, when present, is joined to the mobile number with no separator. The
        // context is cast to AppCompatActivity, so this adapter must be created with an activity
        // of that type.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (member.getDialingCode() !=null) {
                    ActivityLauncher.dialNumber((AppCompatActivity) context, member.getDialingCode() + member.getMobile());
                } else {
                    ActivityLauncher.dialNumber((AppCompatActivity) context, member.getMobile());
                }

            }
        });
        holder.whatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (member.getDialingCode() !=null) {
                    ActivityLauncher.openWhatsApp(context, member.getDialingCode() + member.getMobile());
                } else {
                    ActivityLauncher.openWhatsApp(context, member.getMobile());
                }
            }
        });
        holder.followButton.setOnClickListener(v -> onFollowClicked(member, v));
        holder.sendWishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the typed text. If the box is empty it sends the hint, and with no hint it
                // sends an empty string.
                String message = (holder.wishInput.getText().length() == 0) ?
                                (holder.wishInput.getHint() == null ? "" : holder.wishInput.getHint().toString())
                                : holder.wishInput.getText().toString();
                // The row switches to its "sent" state before MessageSender reports back, and the
                // member id set keeps that state across rebinds.
                holder.wishSection.setVisibility(View.GONE);
                holder.wishSentText.setVisibility(View.VISIBLE);
                wishedIds.add(member.get_id());

                // Sends a "new_member" message carrying the chosen text and the member at the
                // bound position serialized by Gson. The callback shows the toast whatever res and
                // err hold.
                MessageSender.sendMessage("new_member", message, accountDetails, new Gson().toJson(members.get(position)), (res, err) -> {
                    showWishSent(res, err);
                }, context);

            }
            private void showWishSent(JSONObject res, String msg) {
                Toast.makeText(context, R.string.wish_sent, Toast.LENGTH_SHORT).show();
            }
        });
        holder.itemView.setOnClickListener(v -> openProfile(member, v));
    }

    @NonNull
    @Override
    public  NewMemberViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_member_layout, parent, false);
        return new NewMemberViewHolder(itemView);
    }

    /**
     * Sets mode and list together, with no notify call. Call this before the RecyclerView first
     * binds rows, then refresh.
     */
    public void setMembers(List<UserDetailsModel> members, String mode) {
        this.mode = mode;
        this.members = members;
    }

    class NewMemberViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView roleText;
        ImageView avatarImage;
        TextView wishSentText;
        EditText wishInput;
        ImageView sendWishButton;
        LinearLayout wishSection;
        Button followButton;
        ImageView whatsAppButton;
        ImageView callButton;

        public NewMemberViewHolder(@NonNull View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.new_member_name_textView);
            roleText = itemView.findViewById(R.id.new_member_role_textView);
            wishSentText = itemView.findViewById(R.id.wish_sent_textView);
            avatarImage = itemView.findViewById(R.id.new_member_imageView);
            wishInput = itemView.findViewById(R.id.wish_text_view);
            sendWishButton = itemView.findViewById(R.id.wish_send_button);
            wishSection = itemView.findViewById(R.id.sendMessageSection);
            followButton = itemView.findViewById(R.id.new_member_follow_button);
            whatsAppButton = itemView.findViewById(R.id.whatsup);
            callButton = itemView.findViewById(R.id.call);
            // Each edit is written into the member at the holder's current adapter position. This
            // is how typed text survives recycling and is put back by onBindViewHolder.
            wishInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    getAdapter().members.get(getAdapterPosition()).setTestEntered(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }

        /**
         * Lets the watcher, which is created inside the holder, reach the outer adapter's member
         * list.
         */
        final NewMemberAdapter getAdapter() {
            return NewMemberAdapter.this;
        }
    }
}
