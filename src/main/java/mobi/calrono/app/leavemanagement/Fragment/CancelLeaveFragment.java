/*
 * Shows the details of one leave request from a JSON argument and lets its owner cancel or
 * withdraw it. onViewCreated binds the views, reads the "data", "is_notification" and "position"
 * arguments and fills the fields. The button opens a yes/no dialog that runs performCancel. Under
 * LeaveFragmentPreviewActivity the cancel request JSON is returned as the activity result. Under
 * any other host it is posted through PostToServerTask, and handleCancelResponse refreshes or
 * closes the host, notifies the optional ResponseCallback and applies the balance change. The host
 * references set in onCreate decide which of these branches runs.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

import com.google.gson.Gson;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.CancelPreviewActivity;
import mobi.calrono.app.leavemanagement.LeaveDateUtils;
import mobi.calrono.app.leavemanagement.LeaveDurationFormatterKt;
import mobi.calrono.app.leavemanagement.NetworkUtils;
import mobi.calrono.app.leavemanagement.ResponseCallback;
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj;

import org.json.JSONObject;

public class CancelLeaveFragment extends Fragment {

    /**
     * Leave record parsed from the "data" argument; when it does not parse this stays null and
     * populateDetails is skipped.
     */
    private JSONObject data = null;
    Context context;
    Button cancelButton;
    TextView noteText, appliedDateText, fromDateText, fromSessionText, toDateText, toSessionText, durationDayText, durationText, leaveTypeText, rejectText, statusText;
    RelativeLayout approverNoteLayout;
    View rejectSection;
    /**
     * Index handed back to the listener together with the result; it is -1 when the argument is
     * absent.
     */
    int position;
    BaseActivity activity;
    View rootView;
    /**
     * Set in onCreate only when the host is a LeaveLandingActivity; it decides whether
     * handleCancelResponse refreshes the landing screen or closes the preview activity.
     */
    LeaveLandingActivity leaveLandingActivity;
    CancelPreviewActivity cancelPreviewActivity;
    /**
     * Optional callback from setCancelListener; it is called with position and the result object
     * only after a successful cancel.
     */
    ResponseCallback listener;
    private View divider;
    /**
     * When true and hosted by LeaveLandingActivity, a successful cancel also finishes that
     * activity.
     */
    private boolean isNotification;
    Gson gson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof LeaveLandingActivity)
            leaveLandingActivity = (LeaveLandingActivity) getActivity();
        if (getActivity() instanceof CancelPreviewActivity)
            cancelPreviewActivity = (CancelPreviewActivity) getActivity();
        // Every host is cast to BaseActivity; the user and account ids used for ownership checks
        // and the request come from it.
        activity = (BaseActivity) getActivity();
        // Toasts and the network check use the application context, which stays valid after this
        // fragment is popped in performCancel.
        context = activity.getApplicationContext();
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The inflated view is kept in a field, so a later onCreateView call reuses the same
            // hierarchy instead of inflating again.
            rootView = inflater.inflate(R.layout.cancel_leave_fragment, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before the listener is attached and before populateDetails writes to
        // them.
        bindViews(view);
        setupButtonListener();
        if (leaveLandingActivity != null) {
            divider.setVisibility(View.GONE);
        }
        // Arguments must be present and carry the leave JSON as a string under "data".
        data = CalronoHelper.parseJson(getArguments().getString("data"));
        isNotification = getArguments().getBoolean("is_notification");
        position = getArguments().getInt("position",-1);
        if (data != null)
            populateDetails();
    }

    private void setupButtonListener() {
        cancelButton.setOnClickListener(this::showCancelConfirmation);
    }

    private void bindViews(View view) {
        leaveTypeText = view.findViewById(R.id.txt_leave_type);
        durationText = view.findViewById(R.id.txt_duration);
        durationDayText = view.findViewById(R.id.txt_duration_day);
        fromDateText = view.findViewById(R.id.txt_from_date);
        fromSessionText = view.findViewById(R.id.txt_from_session);
        statusText = view.findViewById(R.id.txt_status);
        appliedDateText = view.findViewById(R.id.txt_applied_date);
        toDateText = view.findViewById(R.id.txt_todate);
        toSessionText = view.findViewById(R.id.txt_to_session);
        noteText = view.findViewById(R.id.txt_note);
        rejectText = view.findViewById(R.id.tv_reject);
        TextView balanceText = view.findViewById(R.id.txtBalance);
        rejectSection = view.findViewById(R.id.rejectSection);
        approverNoteLayout = view.findViewById(R.id.approver_note_layout);
        cancelButton = view.findViewById(R.id.btn_cancel);
        divider = view.findViewById(R.id.toolbarDivider);
    }

    private void showCancelConfirmation(View view) {
        // The dialog text depends on status: "approved" gets the withdraw message, and "pending"
        // or "approved-canceled" gets the cancel message.
        String message = getCancelMessage(data.optString("status"));
        FeedViewUtils.showDialogSafely(activity, message, R.drawable.alert_vector, getResources().getColor(R.color.calrono_title),
                cancel -> performCancel(cancel), getString(R.string.no), getString(R.string.yes));
    }

    private void performCancel(View view) {
        // Connectivity is checked first, so when offline nothing is sent or closed; only a toast
        // appears and the dialog stays up.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
            return;
        }

        // Preview host: the request is not posted here; its JSON string goes back as the RESULT_OK
        // intent extra "data" and the activity finishes.
        if (getActivity() instanceof LeaveFragmentPreviewActivity) {
            LeaveFragmentPreviewActivity previewActivity = (LeaveFragmentPreviewActivity) getActivity();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("data", buildCancelRequest().toString());
            FeedViewUtils.currentDialog.dismiss();
            previewActivity.setResult(Activity.RESULT_OK, returnIntent);
            previewActivity.finish();
        } else {
            // The fragment is popped before posting, so the response is handled through the stored
            // host activity references and not through this fragment's views.
            returnToPrevious();
            PostToServerTask task = new PostToServerTask(context, this::handleCancelResponse, 2, data.optString("_id"),activity.getAccountId());
            task.execute(buildCancelRequest());
            FeedViewUtils.currentDialog.hide();
        }
    }

    /**
     * Only status 200 is acted on; other codes produce no UI change. On 200 the host is refreshed
     * or closed before the success flag is checked, and then either the listener and balance
     * update run or a non-empty "error" string is toasted.
     */
    private void handleCancelResponse(String response, int statusCode, String leaveId) {
        CalronoHelper.putSafe(new JSONObject(), "leave_id", leaveId);
        JSONObject jsonResponse = CalronoHelper.parseJson(response);

        if (statusCode == 200) {
            JSONObject resultObj = jsonResponse.optJSONObject("result");

            if (leaveLandingActivity != null) {
                leaveLandingActivity.loadSecondaryLeaveData();
                if (isNotification) {
                    leaveLandingActivity.finish();
                }
            } else {
                // Preview path: the result code 1 and "update_required" true tell the caller to
                // reload, and then the preview activity closes.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("update_required", true);
                cancelPreviewActivity.setResult(1, returnIntent);
                cancelPreviewActivity.finish();
            }

            if (jsonResponse.optBoolean("success")) {
                if(listener != null)
                    listener.onResponse(position,resultObj);
                // The result's "leave_type" object is deserialised with Gson into the balance
                // model passed to applyLeaveChange.
                LeaveBalanceObj balanceObj = gson.fromJson(resultObj.optJSONObject("leave_type").toString(), LeaveBalanceObj.class);
                if (leaveLandingActivity != null) {
                    // A resulting status of "approved-canceled" passes 1 to applyLeaveChange, and
                    // any other status passes -1, both under the "My Request" label.
                    if (resultObj.optString("status").equals("approved-canceled")) {
                        leaveLandingActivity.applyLeaveChange(balanceObj, "My Request", 1);
                    } else {
                        leaveLandingActivity.applyLeaveChange(balanceObj, "My Request", -1);
                    }
                }
            } else if (!jsonResponse.optString("error").isEmpty()){
                Toast.makeText(context.getApplicationContext(),jsonResponse.optString("error"),Toast.LENGTH_SHORT).show();
            }
        }
    }
    public void setCancelListener(ResponseCallback listener) {
        this.listener = listener;
    }

    private void returnToPrevious() {
        // getFragmentManager returns null once the fragment is detached, in which case nothing is
        // popped.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Any status other than the three listed, for example "rejected", returns null.
     */
    private String getCancelMessage(String status) {
        switch (status) {
            case "approved":
                return getString(R.string.withdraw_leave_msg);
            case "pending":
            case "approved-canceled":
                return getString(R.string.cancel_leave_msg);
        }
        return null;
    }

    /**
     * Maps "first", "second" and "full" to localised session labels; any other value, including
     * the empty string optString gives for a missing key, returns null, which a TextView shows as
     * empty.
     */
    public String getHalfLabel(String half) {
        if (half.equals("first"))
            return getString(R.string.first_half);
        else if (half.equals("second"))
            return getString(R.string.second_half);
        else if (half.equals("full"))
            return getString(R.string.full_day);

        return null;
    }

    /**
     * Requires "type", "applied_from" and "applied_to" to be JSON objects and "duration" to be a
     * numeric string.
     */
    void populateDetails() {
        leaveTypeText.setText(data.optJSONObject("type").optString("type"));
        // Duration is read as a string and parsed, for example "1.5" becomes 1.5 before
        // formatting.
        String formattedDuration = LeaveDurationFormatterKt.formatValue(Double.valueOf(data.optString("duration")));
        durationText.setText(formattedDuration);

        //update applied date.

        Date appliedDate = CalronoHelper.parseDate(data.optString("last_updated_on"), "dd-MM-yyyy HH:mm:ss");
        String formattedDate = DateFormatter.formatOrEmpty(appliedDate);
        appliedDateText.setText(formattedDate);

        String status = data.optString("status");
        // canCancelLeave can hide the button as a side effect; the label is set only when the
        // current user owns the leave.
        if(canCancelLeave())
            updateCancelButtonText(status);
        updateStatusView(status);

        //updated values for duration day labels
        if (data.optDouble("duration") > 1)
            durationDayText.setText(R.string.days);
        else
            durationDayText.setText(R.string.day);
        // Dates are normalised before parsing with dd-MM-yyyy and are shown as weekday, day, month
        // abbreviation and two-digit year.
        String fromDateKey = LeaveDateUtils.normalizeDate(  data.optJSONObject("applied_from").optString("date"));
        Date date = CalronoHelper.parseDate(fromDateKey, "dd-MM-yyyy");

        fromDateText.setText(CalronoHelper.formatDate(date, "EEE, dd MMM yy"));
        fromSessionText.setText(getHalfLabel(data.optJSONObject("applied_from").optString("half")));

        String toDateKey = LeaveDateUtils.normalizeDate(data.optJSONObject("applied_to").optString("date"));
        date = CalronoHelper.parseDate(toDateKey, "dd-MM-yyyy");
        toDateText.setText(CalronoHelper.formatDate(date, "EEE, dd MMM yy"));
        toSessionText.setText(getHalfLabel(data.optJSONObject("applied_to").optString("half")));

        //update leave note
        if (!data.optString("leave_reason").trim().equals("")) {
            noteText.setText(data.optString("leave_reason"));
            approverNoteLayout.setVisibility(View.VISIBLE);
        } else {
            approverNoteLayout.setVisibility(View.GONE);
        }

        String rejectNote = data.optString("reject_reason");
        // An empty reject_reason hides the section; this method never sets it to visible, so
        // otherwise the layout's own visibility applies.
        if (rejectNote.equals("")) {
            rejectSection.setVisibility(View.GONE);
        } else
            rejectText.setText(rejectNote);
    }

    /**
     * Wraps the payload as {url, data}: the url is baseUrl plus "leave/cancel-leave/", and data
     * holds the leave id, version (0 if absent), user and account ids and the current time as
     * dd-MM-yyyy HH:mm:ss. It returns null if building the JSON throws.
     */
    public  JSONObject buildCancelRequest() {

        try {
            String date = CalronoHelper.formatDate(Calendar.getInstance().getTime(), "dd-MM-yyyy HH:mm:ss");
            JSONObject leave = new JSONObject();
            leave.put("leave_id", data.optString("_id"));
            leave.put("version", data.optInt("version"));
            leave.put("user_id", activity.getUserId());
            leave.put("accountId",activity.getAccountId());
            leave.put("date", date);

            JSONObject request = new JSONObject();
            request.put("url", AppConstants.baseUrl + "leave/cancel-leave/");
            request.put("data", leave);

            return request;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The text starts as the capitalised status and is coloured by status. "withdrawal" and
     * "approved-canceled" share one colour and replace the text with the withdrawal label. An
     * unknown status keeps its text and the view's current colour.
     */
    public void updateStatusView(String status){
        statusText.setText(FeedViewUtils.capitalize(status));

        switch (status){
            case "pending":
                statusText.setTextColor(getResources().getColor(R.color.pending));
                break;
            case "approved":
                statusText.setTextColor(getResources().getColor(R.color.approved));
                break;
            case "rejected":
                statusText.setTextColor(getResources().getColor(R.color.rejected));
                break;
            case "canceled":
                statusText.setTextColor(getResources().getColor(R.color.cancelled));
                break;
            case "withdrawal":
            case "approved-canceled":
                statusText.setTextColor(getResources().getColor(R.color.approved_canceled));
                statusText.setText(R.string.withdrawal);
                break;
        }
    }

    /**
     * Statuses other than these three leave the button's layout text unchanged.
     */
    private void updateCancelButtonText(String status) {
        switch (status){
            case "approved": cancelButton.setText(getString(R.string.withdraw));break;
            case "pending":
            case "approved-canceled": cancelButton.setText(getString(R.string.cancel));break;
        }
    }

    /**
     * The button is hidden for canceled, rejected or approved-canceled leaves even when this
     * returns true, and also for any leave whose user_id differs from the current user. It returns
     * true only for the owner, so an owner's approved-canceled leave gets a label but stays
     * hidden.
     */
    private boolean canCancelLeave() {
        String status = data.optString("status");
        if (status.equals("canceled") || status.equals("rejected")|| status.equals("approved-canceled")) {
            cancelButton.setVisibility(View.GONE);
        }
        if (activity.getUserId().equals(data.optString("user_id")))
            return true;

        cancelButton.setVisibility(View.GONE);
        return false;
    }
}
