/*
 * Shows the user's applied leaves, held as a JSONArray, in a RecyclerView for
 * AppliedLeavesFragment, and reacts when a leave is tapped or updated. Binding turns each entry
 * into dates, duration, last-update time, type and a colour-tinted status. Comp-off entries,
 * marked by a compensatory_dates field, show their first date and a tag. A tap opens either the
 * comp-off screen or a cancel screen. When the inline cancel screen reports back through
 * onResponse, the matching leave is patched, redisplayed through the fragment and saved via
 * saveAndSync.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity;
import mobi.calrono.app.leavemanagement.ApplyCompOffActivity;
import mobi.calrono.app.leavemanagement.Fragment.AppliedLeavesFragment;
import mobi.calrono.app.leavemanagement.Fragment.CancelLeaveFragment;
import mobi.calrono.app.leavemanagement.LeaveDateUtils;
import mobi.calrono.app.leavemanagement.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ResponseCallback so a CancelLeaveFragment opened from openLeave can report its result
 * back to onResponse.
 */
public class LeaveAdapter extends RecyclerView.Adapter<LeaveViewHolder> implements ResponseCallback {

    /**
     * Starts empty so getItemCount returns 0 until setLeaves is first called.
     */
    public JSONArray leaves = new JSONArray();
    AppliedLeavesFragment fragment;
    BaseActivity activity;
    int approvedColor;
    int rejectedColor;
    int cancelledColor;
    int pendingColor;
    int approvedCanceledColor;
    /**
     * The leave most recently tapped. openLeave sets it and uses it to build the launch extras.
     */
    private JSONObject selectedLeave;
    private DecimalFormat decimalFormat = new DecimalFormat("0.#");
    int[] statusColors;

    /**
     * Colours and the host activity are read from the fragment here, so the fragment must already
     * be attached when the adapter is built, or getResources fails.
     */
    public LeaveAdapter(AppliedLeavesFragment fragment) {
        this.fragment = fragment;
        activity = (BaseActivity) fragment.getActivity();
        approvedColor = fragment.getResources().getColor(R.color.approved);
        rejectedColor = fragment.getResources().getColor(R.color.rejected);
        cancelledColor = fragment.getResources().getColor(R.color.cancelled);
        pendingColor = fragment.getResources().getColor(R.color.pending);
        approvedCanceledColor = fragment.getResources().getColor(R.color.approved_canceled);

        // Index order matters: onBindViewHolder picks tints by position, with 0 approved, 1
        // rejected, 2 cancelled, 3 pending and 4 approved-canceled or withdrawal.
        statusColors = new int[]{approvedColor, rejectedColor, cancelledColor, pendingColor, approvedCanceledColor};
    }

    private void onItemClick(int position, View v) {
        openLeave(position);
    }

    /**
     * Entries without an _id are ignored, so tapping them opens nothing. Comp-off entries go to
     * ApplyCompOffActivity with request code 5 and action_allowed true. Every other leave goes to
     * a cancel screen.
     */
    private void openLeave(int position) {
        selectedLeave = leaves.optJSONObject(position);
        if(selectedLeave.has("_id")) {
            if(selectedLeave.has("compensatory_dates")) {

                Intent intent = new Intent(activity.getApplicationContext(),ApplyCompOffActivity.class);
                if (fragment.viewModel.getUserProfile() != null) {
                    intent.putExtra("user_profile_data", fragment.viewModel.getUserProfile());

                }
                intent.putExtra("leaveDetails", selectedLeave.toString());
                intent.putExtra("action_allowed",true);

                activity.startActivityForResult(intent,5);

            } else {

                // The bundle carries the leave JSON and its list position, and both cancel-screen
                // paths below receive it.
                Bundle bundle = new Bundle();
                bundle.putString("data", leaves.optJSONObject(position).toString());
                bundle.putInt("position", position);

                // With a known user profile, the cancel screen opens as a separate
                // LeaveFragmentPreviewActivity with request code 4. This happens only when the
                // host is itself a LeaveFragmentPreviewActivity; on any other host the tap does
                // nothing.
                if (fragment.viewModel.getUserProfile() != null) {
                    Intent intent = new Intent(activity.getApplicationContext(), LeaveFragmentPreviewActivity.class);
                    intent.putExtra("screen", "cancel_leave_fragment");
                    intent.putExtra("user_profile_data", fragment.viewModel.getUserProfile());
                    intent.putExtra("data", bundle);
                    if (fragment.getActivity() instanceof LeaveFragmentPreviewActivity) {
                        ((LeaveFragmentPreviewActivity) fragment.getActivity()).startActivityForResult(intent, 4);
                    }
                } else {
                    // Without a profile, the cancel screen replaces the host's fragment_preview
                    // container and goes on the back stack, with this adapter as its listener. The
                    // local variable shadows the field, which is why the transaction uses
                    // this.fragment.
                    CancelLeaveFragment fragment = new CancelLeaveFragment();
                    fragment.setCancelListener(this);
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = this.fragment.getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_preview, fragment, "leave_preview");
                    transaction.addToBackStack("leave_preview");
                    transaction.commit();
                }
            }
        }

    }

    @Override
    public void onResponse(int position, JSONObject object) {
        List<JSONObject> leaveArray = new ArrayList<>();

        for(int i =0;i<leaves.length();i++){
            JSONObject or=leaves.optJSONObject(i);
            if(or.optString("_id").equals(object.optString("leave_id"))){

                if(object.has("status")) {
                    CalronoHelper.putSafe(or,"status", object.optString("status"));

                }
                CalronoHelper.putSafe(or,"updating",false);
                CalronoHelper.putSafe(or,"last_updated_on",object.optJSONObject("leave").optString("last_updated_on"));
                CalronoHelper.putSafe(or,"version",object.optJSONObject("leave").optInt("version")+1);
                leaveArray.add(or);


            }
            else{
                leaveArray.add(leaves.optJSONObject(i));
            }
        }

        JSONArray array= new JSONArray(leaveArray);
        fragment.displayLeaves(array);



        // With a filter active, the stored UserLeaveInbox list is loaded, patched and saved
        // instead of the shown array. Here the version is raised from the stored entry's own
        // version, and last_updated_on keeps its stored value.
        if(fragment.getHasFilter()){
            JSONArray inbox = AppDatabase.getInstance(fragment.mContext).getLeaveInbox("UserLeaveInbox");
            for (int i = 0; i < inbox.length(); i++) {
                JSONObject or=inbox.optJSONObject(i);
                if(or.optString("_id").equals(object.optString("leave_id"))){
                    if(object.has("status")) {
                        CalronoHelper.putSafe(or,"status", object.optString("status"));
                    }
                    CalronoHelper.putSafe(or,"updating",false);
                    CalronoHelper.putSafe(or,"version",or.optInt("version")+1);
                    CalronoHelper.replaceAt(inbox,or,i);
                }
            }
            fragment.saveAndSync(inbox);
        }
        else{

            // Without a filter, the rebuilt shown array is what gets saved.
            fragment.saveAndSync(array);
        }


    }


    @Override
    public int getItemCount() {
        return leaves.length();
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, final int position) {
        // The listener uses the position captured at this bind.
        holder.itemView.setOnClickListener(v -> onItemClick(position, v));
        // Holders are recycled, so these texts and the icon tint are cleared before anything else.
        // That clearing is what lets a bind that stops early leave blanks rather than the previous
        // leave's values.
        holder.durationView.setText("");
        holder.appliedTimeView.setText("");
        holder.leaveTypeView.setText("");
        holder.statusView.setText("");
        holder.statusIcon.clearColorFilter();

        // Any failure while binding (missing field, unparsable duration, empty type or status) is
        // only logged. Views not yet set are left blank.
        try {


            JSONObject leave = leaves.optJSONObject(position);
            // Comp-off entries show only their first compensatory date. The number of extra dates
            // is built into the pattern, so three dates give the pattern "dd MMM +2".
            if(leave.has("compensatory_dates")){

                JSONArray compDates = leave.optJSONArray("compensatory_dates");
                JSONObject date= compDates.optJSONObject(0);
                if(date != null) {
                    if(compDates.length() > 1) {
                        holder.fromDateView.setText(CalronoHelper.formatDate(CalronoHelper.parseDate(date.optString("date"),"dd-MM-yyyy"),"dd MMM +"+(compDates.length()-1)));

                    } else {
                        holder.fromDateView.setText(CalronoHelper.formatDate(CalronoHelper.parseDate(date.optString("date"),"dd-MM-yyyy"),"dd MMM"));

                    }
                }
                holder.tagView.setVisibility(View.VISIBLE);

            } else {
                // Regular leaves show the applied_from to applied_to span as LeaveDateUtils
                // describes it, and the comp-off tag is hidden.
                LeaveDateUtils dateUtils = new LeaveDateUtils();

                holder.fromDateView.setText(dateUtils.describeLeave(leave.optString("applied_from"), leave.optString("applied_to")));
                dateUtils.describeLeave(leave.optString("applied_from"), leave.optString("applied_to"));


                holder.tagView.setVisibility(View.GONE);
            }

            // duration is stored as a string, and the shown number comes from parsing it here.
            double duration = Double.parseDouble(leave.optString("duration"));



            // Only values above 1 pick the plural form, so 1 is singular and 1.5 is plural. "0.#"
            // shows 2.0 as "2" and 1.5 as "1.5".
            int pluralId = duration > 1 ? 2 : 1;

            String title = activity.getResources().getQuantityString(R.plurals.no_of_days, pluralId, decimalFormat.format(duration));

            holder.durationView.setText(title);

            // last_updated_on is parsed with the pattern dd-MM-yyyy HH:mm:ss before DateFormatter
            // turns it into display text.
            holder.appliedTimeView.setText(DateFormatter.formatOrEmpty(CalronoHelper.parseDate(leave.optString("last_updated_on"), "dd-MM-yyyy HH:mm:ss")));
            // The type name sits inside a nested type object and is shown with its first letter
            // capitalised.
            String type = String.valueOf(leave.optJSONObject("type").optString("type").charAt(0)).toUpperCase()
                    + leave.optJSONObject("type").optString("type").subSequence(1, leave.optJSONObject("type").optString("type").length());

            holder.leaveTypeView.setText(type);

            // Status is capitalised and then shown fully upper-cased. The checks below ignore
            // case, so only the spelling decides the tint.
            String status = String.valueOf(leave.optString("status").charAt(0)).toUpperCase()
                    + leave.optString("status").subSequence(1, leave.optString("status").length());

            holder.statusView.setText(status.toUpperCase());

            // A status matched by none of these branches leaves the icon untinted, because the
            // filter was cleared above.
            if(status.equalsIgnoreCase("approved")) {
                holder.statusIcon.setColorFilter(statusColors[0]);
            } else if(status.equalsIgnoreCase("pending")) {
                holder.statusIcon.setColorFilter(statusColors[3]);
            } else if(status.equalsIgnoreCase("rejected") || status.equalsIgnoreCase("error")) {
                holder.statusIcon.setColorFilter(statusColors[1]);
            } else if(status.equalsIgnoreCase("canceled") || status.equalsIgnoreCase("cancelled")) {
                holder.statusIcon.setColorFilter(statusColors[2]);
            } else if(status.equalsIgnoreCase("approved-canceled") || status.equalsIgnoreCase("withdrawal")) {
                // approved-canceled and withdrawal share the fifth colour, and both replace the
                // upper-cased status with the withdrawal string.
                holder.statusIcon.setColorFilter(statusColors[4]);
                holder.statusView.setText(R.string.withdrawal);
            }





        } catch (Exception e) {
            Log.v("calrono", e.toString());
        }
    }







    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selfleave_row_item, parent, false);
        return new LeaveViewHolder(view);
    }

    /**
     * Replaces the whole array and redraws every row, with no per-item change events.
     */
    public void setLeaves(JSONArray leaves) {
        this.leaves = leaves;
        notifyDataSetChanged();
    }
}
