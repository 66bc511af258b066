package mobi.calrono.app.systemapps.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.appsv2.theme.GreyTheme;

import org.json.JSONObject;

/**
 * Adapter class for Inbox Messages. This class populates the
 * RecyclerView
 */
public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder> {

    /**
     * Rows with an unread count above zero use the first background and all others use the second.
     */
    private int unreadBackgroundRes = R.drawable.unread_report_click;
    private int readBackgroundRes = R.drawable.msg_item_click_effect;

    /**
     * Context used for opening the Conversation activity
     */
    private Context context;

    /**
     * Inbox items
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    /**
     * Account information of the account which we are showing
     */
    private JSONObject account;


    private String accountId;
    /**
     * ViewHolder from the view. Also, creates a theme object
     * to get typefaces and colors
     */
    public static class InboxViewHolder extends RecyclerView.ViewHolder {
        /**
         * User feeds text view to show information
         */
        TextView userName, msgTime, latestMsg,unreadCount;
        LinearLayout profilePic;
        View itemView,unreadIcon;
        private GreyTheme style;

        /**
         * ViewHolder constructor
         *
         * @param v : the inflated view to bind events
         */
        InboxViewHolder(View v, Context context) {
            super(v);

            userName = (TextView) v.findViewById(R.id.user_name);
            msgTime = (TextView) v.findViewById(R.id.msg_time);
            latestMsg = (TextView) v.findViewById(R.id.latest_msg);
            unreadCount = v.findViewById(R.id.unread_count);
            profilePic = v.findViewById(R.id.user_profile_pic);
            unreadIcon = v.findViewById(R.id.unread_icon);

            this.style = new GreyTheme(context);
            this.itemView = v;
            applyTypefaces();
            applyColors();
        }

        private void applyTypefaces() {
            userName.setTypeface(style.themeCache.getBoldFont());
            latestMsg.setTypeface(style.themeCache.getRegularFont());
            msgTime.setTypeface(style.themeCache.getRegularFont());
            unreadCount.setTypeface(style.themeCache.getBoldFont());
        }

        private void applyColors() {
            userName.setTextColor(style.primaryTextColor);

            msgTime.setTextColor(style.greyTextColor);
            latestMsg.setTextColor(style.greyTextColor);
        }

        void showRead(){
            msgTime.setTypeface(style.themeCache.getRegularFont());
            msgTime.setTextColor(style.greyTextColor);

        }

        void showUnread(){
            msgTime.setTypeface(style.themeCache.getMediumFont());
            msgTime.setTextColor(style.titleColor2);
        }
    }

    /**
     * Adapter constructor
     *
     * @param context : context used for opening the Conversation activity
     * @param account : user information
     */
    InboxAdapter(Context context, JSONObject account) {
        this.context = context;
        this.account = account;
        this.accountId = account.optString("accountId");
    }

    /**
     * Helper method to open user profile,
     * @param user : profile of user
     * @param v : View instance
     */
    private void onUserClicked(JSONObject user, View v){
        CalronoHelper.saveRecordCurrent(context, user);
    }

    /**
     * Helper method to open conversation with particular users. Also calls for marking
     * messages as read.
     *
     * @param holder : ViewHolder instance
     * @param v : View instance
     */
    private void openConversation(InboxViewHolder holder, View v){
        String conversationID;
        JSONObject userInfo, item;

        // The position is read at click time, not captured at bind time, because rows can move
        // after binding.
        item = items.get(holder.getAdapterPosition());
        // Get conversation details

        userInfo = item.optJSONObject("user");
        conversationID = item.optString("_id");
        // Unread is cleared locally before the conversation opens so the row redraws as read and
        // the stored total drops at once. No request is made here.
        CalronoHelper.putSafe(item,"unread",0);
        notifyItemChanged(holder.getAdapterPosition());
        // For example, unread counts 3, 0 and 2 give 5. After opening the first row the total
        // becomes 2.
        updateUnreadTotal();
        // Open the activity to fetch conversation
        Intent intent = new Intent(context, DetailedConversation.class);

        intent.putExtra("accountDetailsDto", account.toString());
        intent.putExtra("user", userInfo.toString());
        intent.putExtra("conversation_id", conversationID);
        intent.putExtra("conversation_page_entry_point", "entry_point_inbox");
        // optString gives "" when the account has no id, so the extra is added only for a real
        // value.
        if(accountId!=null && !accountId.equals("")){
            intent.putExtra("accountId",accountId);
        }
        ((Activity)context).startActivityForResult(intent, 121);
        TransitionUtil.slideRightToCenterIfActivity(context);
    }

    /**
     * Add item at the top of the ArrayList without notifying the adapter
     *
     * @param pos  : not used, the item is always added at the top
     * @param item : The item object to add
     */
    void addItem(int pos, JSONObject item) {
        items.add(0,item);
    }

    /**
     * Set list of items into the ArrayList
     *
     * @param data : List of items we want to add
     */
    void setItems(List<JSONObject> data) {
        items.clear();
        items.addAll(data);
        Log.d("TAG", ""+ items.size());
        notifyDataSetChanged();
    }

    /**
     * @return total number of items in the ArrayList
     */
    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Missing counts add 0. The total is stored per account under the shown preference key.
     */
    void updateUnreadTotal(){
        int unread = 0;
        for (int i = 0; i < items.size();i++){
            unread +=items.get(i).optInt("unread",0);
        }

        CalronoHelper.putMessagePrefInt(context,"total_unread_count_shared_preference",unread,account.optString("accountId"));
    }


    JSONObject getItem(int pos) {
        return items.get(pos);
    }

    /**
     * This returns the live list, so changes made through it are not announced to the
     * RecyclerView.
     */
    ArrayList<JSONObject> getItems(){
        return items;
    }

    @Override
    public void onBindViewHolder(final InboxViewHolder holder, int position) {
        JSONObject item = items.get(position);
        Log.d("ITEM", item.toString());
        JSONObject user, message;
        String time;
        int unread = 0;
        // Get user information
        user = item.optJSONObject("user");
        // Get latest message details
        message = item.optJSONObject("message");
        unread = item.optInt("unread",0);
        // Every view property is set in both branches because holders are recycled, and a skipped
        // property would keep the previous row's state.
        if(unread  <=0){
            holder.itemView.setBackgroundResource(readBackgroundRes);
            holder.unreadCount.setVisibility(View.GONE);
            holder.unreadIcon.setVisibility(View.GONE);
            holder.showRead();
        }else{
            holder.itemView.setBackgroundResource(unreadBackgroundRes);
            holder.unreadCount.setText(String.valueOf(unread));
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadIcon.setVisibility(View.VISIBLE);
            holder.showUnread();
        }
        // Show username
        holder.userName.setText(user.optString("name"));

        // Show latest message
        if (message.optString("text").equals("")) {
            // This must be an image message
            holder.latestMsg.setText("image");
        } else {
            // This must be a text message so show text on main feed
            holder.latestMsg.setText(message.optString("text"));
        }

        // Get conversation message time
        time = message.optString("at");

        if (!message.has("_id"))
            message.has("message_ids");

        /*
         * Change format to "dd-MM-yyyy HH:mm:ss"
         */
        // Show conversation message time on the main feed
        String tempTime = time;
        // The time is first normalized to "dd-MM-yyyy HH:mm:ss" and then parsed back into a Date
        // for relative formatting. If that parse fails, the normalized string is shown. If
        // normalizing yields null, the time view is cleared.
        tempTime = DateUtils2.parseAndFormat(tempTime, "dd-MM-yyyy HH:mm:ss");

        // Format message time now
        if (tempTime != null) {
            SimpleDateFormat simpleDateFormat;

            // Show message time based on message timestamp
            try {
                simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

                Date msgTime = simpleDateFormat.parse(tempTime);
                tempTime = DateFormatter.formatRelative(msgTime, true);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        holder.msgTime.setText(tempTime);
        // The avatar is sized at 50 dp.
        FeedViewUtils.bindProfilePicWithLoader(holder.profilePic,user, CalronoHelper.dpToPx(50, context));
        // Sets click listener on user profile pic
        holder.profilePic.setOnClickListener(view -> onUserClicked(user, view));
    }

    @Override
    public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view for every item in the list
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.msg_inbox_item, parent, false);
        // The row click is set once here because openConversation looks up the item by position
        // when clicked.
        final InboxViewHolder holder = new InboxViewHolder(v,context);
        // Sets click listener on every item in the list
        holder.itemView.setOnClickListener(view -> openConversation(holder, view));
        return holder;
    }

    /**
     * The adapter is not notified, so the caller must do that.
     */
    void removeItem(int position) {
        items.remove(position);
    }
}
