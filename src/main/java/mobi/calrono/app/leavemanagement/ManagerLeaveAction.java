/*
 * Shows one leave to a manager and turns an approve or reject tap into a decision. onCreate wires
 * the toolbar and the two buttons, then either renders the intent's flat leave at once or fetches
 * it by id. Either way showLeave stores it in the leave field, which the buttons read later.
 * decide picks the route from fromNotification: the list route only returns a result, while the
 * notification route posts to the server first and returns the same result only after the server
 * reports success.
 */
package mobi.calrono.app.leavemanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreenTheme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The manager's approve or reject screen for one leave. Opened from the app with the leave as the
 * flat "data" JSON that the lists build (name, type, from-date, from-session, to-date, to-session,
 * duration, leave_reason, status, is_reportee, _id, version), it hands the decision back to its
 * caller: "status", "reject_reason", the leave as "data" and the caller's
 * "adapter_selected_position". Opened from a push or from My Day ("notification", with the leave's
 * "_id" in "notification_data"), it loads the leave from leave/get-leave/ and posts the decision to
 * leave/update-leave/ itself.
 */
public class ManagerLeaveAction extends BaseActivity {

    /**
     * The flat leave now on screen. Only showLeave sets it, so on the notification route it stays
     * null until the fetch succeeds. finishWith writes the chosen status into this same object.
     */
    private JSONObject leave;
    /**
     * Set once in onCreate from the "notification" extra; it decides whether a decision is posted
     * here or handed back to the caller.
     */
    private boolean fromNotification;
    private TextView nameText, typeText, fromDateText, fromSessionText, toDateText, toSessionText, durationText, noteText, statusText;
    private EditText rejectReasonInput;
    private View actionsLayout, profileSection;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_leave_action);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        contentHelper = new ToolbarStyler(toolbar, new GreenTheme(getApplicationContext()));
        contentHelper.setStyledTitle(getString(R.string.leave));
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_clear_black_24dp));
        contentHelper.setNavigationClickListener(v -> finish());
        bindViews();
        // For an approved-canceled leave, where withdrawal was asked for, approving the withdrawal
        // sets "canceled". Otherwise the buttons set "approved" or "rejected". The status is read
        // at tap time, so it follows the leave that showLeave last stored.
        findViewById(R.id.approve_btn).setOnClickListener(v -> decide(leave.optString("status").equals("approved-canceled") ? "canceled" : "approved"));
        // Rejecting a withdrawal request sets "approved", so the leave stays granted.
        findViewById(R.id.reject_btn).setOnClickListener(v -> decide(leave.optString("status").equals("approved-canceled") ? "approved" : "rejected"));

        // The extra defaults to false, so any launch without it takes the list route and reads
        // "data".
        fromNotification = getIntent().getBooleanExtra("notification", false);
        if (fromNotification) {
            // Only the "_id" of the notification payload is used; every shown field comes from the
            // fetched leave.
            fetchLeave(CalronoHelper.parseJson(getIntent().getStringExtra("notification_data")).optString("_id"));
        } else {
            showLeave(CalronoHelper.parseJson(getIntent().getStringExtra("data")));
        }
    }

    private void bindViews() {
        profileSection = findViewById(R.id.profileSection);
        nameText = findViewById(R.id.txt_name);
        typeText = findViewById(R.id.txt_leave_type);
        fromDateText = findViewById(R.id.txt_from_date);
        fromSessionText = findViewById(R.id.txt_from_session);
        toDateText = findViewById(R.id.txt_todate);
        toSessionText = findViewById(R.id.txt_to_session);
        durationText = findViewById(R.id.txt_duration);
        noteText = findViewById(R.id.txt_note);
        statusText = findViewById(R.id.txt_status);
        rejectReasonInput = findViewById(R.id.reject_reason);
        actionsLayout = findViewById(R.id.bottomLayout);
        progressBar = findViewById(R.id.progress);
    }

    /**
     * Approve and reject are offered only to the leave's manager (is_reportee) while the leave
     * waits for a decision: a pending leave, or an approved one whose withdrawal was asked for.
     */
    private void showLeave(JSONObject leave) {
        this.leave = leave;
        FeedViewUtils.bindProfilePicOnly(profileSection, leave);
        nameText.setText(leave.optString("name"));
        typeText.setText(leave.optString("type"));
        // formatDay reads the stored day-month-year text and shows it as weekday, day, short month
        // and two-digit year.
        fromDateText.setText(formatDay(leave.optString("from-date")));
        fromSessionText.setText(sessionLabel(leave.optString("from-session")));
        toDateText.setText(formatDay(leave.optString("to-date")));
        toSessionText.setText(sessionLabel(leave.optString("to-session")));
        // Any duration up to 1 picks the singular form and anything larger the plural, so 0.5 and
        // 1 read as singular and 1.5 as plural. A missing duration gives NaN, which fails the test
        // and picks the plural form.
        durationText.setText(getResources().getQuantityString(R.plurals.no_of_days, leave.optDouble("duration") <= 1 ? 1 : 2,
                LeaveDurationFormatterKt.formatValue(leave.optDouble("duration"))));
        noteText.setText(leave.optString("leave_reason"));
        statusText.setText(FeedViewUtils.capitalize(leave.optString("status")));
        String status = leave.optString("status");
        // A leave waits for a decision when it is pending or approved-canceled. Any other status,
        // or an is_reportee that is false or missing, hides the action bar.
        boolean undecided = status.equals("pending") || status.equals("approved-canceled");
        actionsLayout.setVisibility(leave.optBoolean("is_reportee") && undecided ? View.VISIBLE : View.GONE);
    }

    private String formatDay(String date) {
        return CalronoHelper.formatDate(CalronoHelper.parseDate(date, "dd-MM-yyyy"), "EEE, dd MMM yy");
    }

    /**
     * Maps the stored half to a label. Any value other than "first" or "second", a missing key
     * included, shows as a full day.
     */
    private String sessionLabel(String half) {
        switch (half) {
            case "first":
                return getString(R.string.first_half);
            case "second":
                return getString(R.string.second_half);
            default:
                return getString(R.string.full_day);
        }
    }

    /**
     * Asks leave/get-leave/ for one leave for the signed-in account, with the spinner shown
     * meanwhile. A 200 reply with success true is flattened and rendered. Any other reply only
     * hides the spinner and shows a toast.
     */
    private void fetchLeave(String leaveId) {
        progressBar.setVisibility(View.VISIBLE);
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "leave_id", leaveId);
        CalronoHelper.putSafe(data, "user_id", accountDetails.optString("userId"));
        CalronoHelper.putSafe(data, "accountId", accountDetails.optString("accountId"));
        JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "leave/get-leave/");
        CalronoHelper.putSafe(request, "data", data);
        new PostToServerTask(getApplicationContext(), (response, statusCode) -> {
            progressBar.setVisibility(View.GONE);
            JSONObject json = CalronoHelper.parseJson(response);
            if (statusCode == 200 && json.optBoolean("success")) {
                showLeave(flatten(json.optJSONObject("result")));
            } else {
                Toast.makeText(getApplicationContext(), R.string.err_fetching_data, Toast.LENGTH_SHORT).show();
            }
        }, 2, accountDetails.optString("accountId")).execute(request);
    }

    /**
     * The leave as the server holds it, in the flat shape that the lists hand to this screen.
     */
    private JSONObject flatten(JSONObject dto) {
        // Keys shared by server and list are copied as they are. The nested objects are unpacked
        // into the hyphenated keys that showLeave reads; for example applied_from with date and
        // half becomes from-date and from-session.
        JSONObject flat = new JSONObject();
        for (String key : new String[]{"_id", "version", "status", "duration", "leave_reason", "reject_reason", "name",
                "profile_pic_thumbnail", "pic_color", "gender", "applied_on", "is_reportee"}) {
            CalronoHelper.putSafe(flat, key, dto.opt(key));
        }
        CalronoHelper.putSafe(flat, "type", dto.optJSONObject("type").optString("type"));
        CalronoHelper.putSafe(flat, "from-date", dto.optJSONObject("applied_from").optString("date"));
        CalronoHelper.putSafe(flat, "from-session", dto.optJSONObject("applied_from").optString("half"));
        CalronoHelper.putSafe(flat, "to-date", dto.optJSONObject("applied_to").optString("date"));
        CalronoHelper.putSafe(flat, "to-session", dto.optJSONObject("applied_to").optString("half"));
        // The owner's id is renamed from user_id to userId.
        CalronoHelper.putSafe(flat, "userId", dto.optString("user_id"));
        return flat;
    }

    private void decide(String status) {
        // The trimmed reason goes with either decision, approve included, so an empty field is
        // sent as an empty string.
        String rejectReason = rejectReasonInput.getText().toString().trim();
        if (fromNotification) {
            postDecision(status, rejectReason);
        } else {
            finishWith(status, rejectReason);
        }
    }

    private void finishWith(String status, String rejectReason) {
        // The status is written into the leave before it is serialized, so the caller's "data"
        // already carries the new status.
        CalronoHelper.putSafe(leave, "status", status);
        Intent result = new Intent();
        result.putExtra("data", leave.toString());
        result.putExtra("status", status);
        result.putExtra("reject_reason", rejectReason);
        // The caller's list position is echoed back unchanged, or -1 when the launching intent had
        // none.
        result.putExtra("adapter_selected_position", getIntent().getIntExtra("adapter_selected_position", -1));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void postDecision(String status, String rejectReason) {
        JSONObject decision = new JSONObject();
        // The decision carries the leave's version beside its id and is sent as a one-item
        // "leaves" array.
        CalronoHelper.putSafe(decision, "leave_id", leave.optString("_id"));
        CalronoHelper.putSafe(decision, "version", leave.optString("version"));
        CalronoHelper.putSafe(decision, "status", status);
        CalronoHelper.putSafe(decision, "reject_reason", rejectReason);
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "leaves", new JSONArray().put(decision));
        CalronoHelper.putSafe(data, "user_id", accountDetails.optString("userId"));
        CalronoHelper.putSafe(data, "accountId", accountDetails.optString("accountId"));
        JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "leave/update-leave/");
        CalronoHelper.putSafe(request, "data", data);
        progressBar.setVisibility(View.VISIBLE);
        new PostToServerTask(getApplicationContext(), (response, statusCode) -> {
            progressBar.setVisibility(View.GONE);
            // Only a 200 reply whose body has success true closes the screen with the result. On
            // any other reply the screen stays open with its buttons.
            if (statusCode == 200 && CalronoHelper.parseJson(response).optBoolean("success")) {
                finishWith(status, rejectReason);
            } else {
                Toast.makeText(getApplicationContext(), R.string.some_error, Toast.LENGTH_SHORT).show();
            }
        }, 2, accountDetails.optString("accountId")).execute(request);
    }

    @Override
    public String getScreenName() {
        return AppConstants.LeaveConstants.leaveModule;
    }
}
