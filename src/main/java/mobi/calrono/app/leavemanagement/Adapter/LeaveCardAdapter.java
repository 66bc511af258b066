/*
 * Shows leave entries as cards in a RecyclerView, using a dated layout for cards that carry a date
 * and a plain layout for those that don't. Each card is bound with user details looked up by user
 * id in the shared LeaveViewModel's payload. Tapping a card looks up the full leave by id in the
 * view model's result. Tapping your own leave opens the cancel fragment with the user and leave
 * JSON merged. Tapping anyone else's leave starts the manager action screen with a flattened leave
 * object built by buildLeaveData.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Fragment.CancelLeaveFragment;
import mobi.calrono.app.leavemanagement.LeaveConstants;
import mobi.calrono.app.leavemanagement.ManagerLeaveAction;
import mobi.calrono.app.leavemanagement.model.LeaveCardData;
import mobi.calrono.app.leavemanagement.viewmodel.LeaveViewModel;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class LeaveCardAdapter extends RecyclerView.Adapter<LeaveCardViewHolder>{

    LeaveViewModel viewModel;

    public List<LeaveCardData> cards = new ArrayList<>();
    LeaveLandingActivity activity;

    Gson gson = new Gson();
    public LeaveCardAdapter(LeaveLandingActivity activity) {
        this.activity = activity;
        // Scoped to the activity, so this adapter reads the same LeaveViewModel instance that the
        // activity fills with payload and result data.
        viewModel = ViewModelProviders.of(activity).get(LeaveViewModel.class);
    }

    /**
     * Returns "Today" or "Tomorrow" when the date matches the current or next local day, and
     * otherwise the day number followed by the short month name. The string must be in a form
     * Joda's LocalDate constructor can parse, or that constructor throws.
     */
    private String formatDate(String date) {
        String dateString;
        if (LocalDate.now().compareTo(new LocalDate(date)) == 0) {
            dateString = "Today";
        } else if (LocalDate.now().plusDays(1).compareTo(new LocalDate(date)) == 0) {
            dateString = "Tomorrow";
        } else {
            DateTimeFormatter df = DateTimeFormat.forPattern("d MMM");
            dateString = (new LocalDate(date)).toString(df);
        }
        return dateString;
    }

    @NonNull
    @Override
    public LeaveCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // Type 2 comes from getItemViewType for cards with a date. Every other value gets the
        // plain layout.
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_date_card_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_default_card_item, parent, false);
        }

        return new LeaveCardViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return cards != null ? cards.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);

        // Cards with a date use the dated layout (type 2)
        if (cards.get(position).getDate() == null)
            return 1;

        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull LeaveCardViewHolder holder, int position) {
        LeaveCardData card = cards.get(position);
        String name;
        // Null when the payload has no entry for this user id. The name is then left as the view
        // already shows it.
        JSONObject user = viewModel.getPayload().optJSONObject(card.getUserId());

        FeedViewUtils.bindProfilePicOnly(holder.profileImage, user);

        // The date view can be null for a layout that lacks it, so both conditions are needed
        // before writing to it.
        if (card.getDate() != null && holder.dateView != null) {
            String date = formatDate(card.getDate());
            holder.dateView.setText(date);

            // Only the first card drops its top gap, so dated cards below it stay spaced apart.
            if (position == 0) {
                holder.emptySpace.setVisibility(View.GONE);
            } else {
                holder.emptySpace.setVisibility(View.VISIBLE);
            }
        }

        // "full" clears the icon with resource 0, and the two halves pick a moon icon. Any other
        // value leaves the icon as it was.
        switch (card.getSession()) {
            case "full":
                if (holder.sessionIcon != null)
                    holder.sessionIcon.setImageResource(0);
                break;
            case "first":
                if (holder.sessionIcon != null)
                    holder.sessionIcon.setImageResource(R.drawable.ic_firsthalf_moon);
                break;
            case "second":
                if (holder.sessionIcon != null)
                    holder.sessionIcon.setImageResource(R.drawable.ic_secondhalf_moon);
                break;
        }

        if (user != null) {
            // The signed-in user sees "You" on their own card instead of their name.
            if (card.getUserId().equals(activity.getUserId())) {
                name = "You";
            } else {
                name = user.optString("name");
            }

            holder.nameView.setText(name);
        }

        // The listener captures the position at bind time, and onCardClicked reads the card list
        // at that index.
        holder.itemView.setOnClickListener(v -> {
            onCardClicked(position, holder, v);
        });

    }

    private void onCardClicked(int position, LeaveCardViewHolder holder, View v) {
        // Nothing is looked up or opened offline. The user gets only the connection toast.
        if (NetworkUtils.isNetworkAvailable(v.getContext())) {
            String leaveId = cards.get(position).getLeaveId();
            String userId = cards.get(position).getUserId();

            // The leave comes from the result map keyed by leave id. The user comes from the
            // payload keyed by user id. If either is absent, the tap shows a toast and stops.
            JSONObject leaveJson = viewModel.getResult().getValue().optJSONObject(leaveId);

            JSONObject userDataJson = viewModel.getPayload().optJSONObject(userId);

            if (leaveJson == null || userDataJson == null) {
                Toast.makeText(activity.getApplicationContext(), "Leave Doesn't exist", Toast.LENGTH_SHORT).show();
            } else {
                // Gson turns each object into a plain map, so JSON numbers come back as doubles.
                Map<String, Object> leaveMap = gson.fromJson(leaveJson.toString(), HashMap.class);
                Map<String, Object> userMap = gson.fromJson(userDataJson.toString(), HashMap.class);
                // Leave fields go in last, so on a shared key the leave's value replaces the
                // user's.
                userMap.putAll(leaveMap);
                String requestData = gson.toJson(userMap);
                Context context = holder.itemView.getContext();
                if (userId.equals(activity.getUserId())) {
                    Bundle args = new Bundle();
                    args.putString("data", requestData);
                    Fragment fragment = new CancelLeaveFragment();
                    fragment.setArguments(args);

                    activity.showFragment(fragment, CancelLeaveFragment.class.getName());
                } else {
                    Intent intent = new Intent(context, ManagerLeaveAction.class);
                    intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
                    intent.putExtra("data", buildLeaveData(leaveJson, userDataJson).toString());
                    // The outcome comes back to the activity under LeaveConstants.REQUEST_CODE.
                    activity.startActivityForResult(intent, LeaveConstants.REQUEST_CODE);
                }
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.check_internet_conn, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flattens a leave and its user into one object for the manager action screen. It needs
     * applied_from, applied_to and type to be present objects; otherwise optJSONObject returns
     * null and the chained call throws. Plain absent fields come through as empty strings, and
     * is_reportee defaults to false.
     */
    public JSONObject buildLeaveData(JSONObject leaveObj, JSONObject user) {

        JSONObject leaveData = new JSONObject();
        Date fromDate, toDate;

        // Both dates are parsed and then re-formatted with the same day-month-year pattern.
        fromDate = CalronoHelper.parseDate(leaveObj.optJSONObject("applied_from").optString("date"), "dd-MM-yyyy");
        toDate = CalronoHelper.parseDate(leaveObj.optJSONObject("applied_to").optString("date"), "dd-MM-yyyy");

        CalronoHelper.putSafe(leaveData, "name", user.optString("name"));
        CalronoHelper.putSafe(leaveData, "_id", leaveObj.optString("_id"));
        CalronoHelper.putSafe(leaveData, "version", leaveObj.optString("version"));
        CalronoHelper.putSafe(leaveData, "status", leaveObj.optString("status"));
        CalronoHelper.putSafe(leaveData, "reject_reason", leaveObj.optString("reject_reason"));
        CalronoHelper.putSafe(leaveData, "duration", leaveObj.optString("duration"));
        CalronoHelper.putSafe(leaveData, "type", leaveObj.optJSONObject("type").optString("type"));
        CalronoHelper.putSafe(leaveData, "from-date", CalronoHelper.formatDate(fromDate, "dd-MM-yyyy"));
        CalronoHelper.putSafe(leaveData, "to-date", CalronoHelper.formatDate(toDate, "dd-MM-yyyy"));
        CalronoHelper.putSafe(leaveData, "leave_reason", leaveObj.optString("leave_reason"));
        CalronoHelper.putSafe(leaveData, "to-session", leaveObj.optJSONObject("applied_to").optString("half"));
        CalronoHelper.putSafe(leaveData, "from-session", leaveObj.optJSONObject("applied_from").optString("half"));
        CalronoHelper.putSafe(leaveData, "profile_pic_thumbnail", user.optString("profile_pic_thumbnail"));
        CalronoHelper.putSafe(leaveData, "gender", leaveObj.optString("gender"));
        CalronoHelper.putSafe(leaveData, "applied_on", leaveObj.optString("applied_on"));
        // Source keys user_id and manager_id are renamed to userId and managerId here.
        CalronoHelper.putSafe(leaveData, "userId", leaveObj.optString("user_id"));
        CalronoHelper.putSafe(leaveData, "is_reportee", leaveObj.optBoolean("is_reportee", false));
        CalronoHelper.putSafe(leaveData, "managerId", leaveObj.optString("manager_id"));

        return leaveData;
    }

    /**
     * Replaces the list reference outright and redraws every card, with no item-level change
     * events.
     */
    public void setCards(List<LeaveCardData> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

}
