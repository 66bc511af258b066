/*
 * Lets a user build a compensatory-off request from picked work dates, or shows an existing
 * request read-only so the approver of a reportee can approve or reject it. Intent extras choose
 * the mode: a leaveDetails string opens an existing request, a leave_type and selectedDate pair
 * starts a new one, and a notification without details triggers a server fetch that later fills
 * the same fields. The compensatoryDates array is the shared state: the CompOffDates screen
 * started for result replaces it, the row remove buttons and session spinners edit it, and both
 * the duration label and the submit payload are computed from it. Neither submit nor a decision
 * sends the request itself; each packs a JSON payload into the result intent and finishes, except
 * that a decision opened from a notification is also posted to the update-leave endpoint.
 */
package mobi.calrono.app.leavemanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.model.UserProfile;
import mobi.calrono.app.views.SemiBoldTextView;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreenTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyCompOffActivity extends BaseActivity {

    Button approveButton, rejectButton;
    TextView statusText, durationText, selectDateLabel, applicantNameText;
    SemiBoldTextView leaveTypeText;
    EditText noteInput;
    /**
     * datesList holds one inflated row per date; remove taps take rows out of it one at a time.
     */
    LinearLayout dateHeader, datesList, durationSection;
    View bottomLayout, noteLayout, statusLayout, profileSection, profileToolbar;
    Toolbar toolbar;
    MenuItem filterMenuItem;


    /**
     * Spinner positions follow this order, and the lowercased labels full, first and second are
     * the session values stored in each date object and matched by the duration switch.
     */
    String[] sessionOptions = {"Full", "First", "Second"};
    ProgressBar progressBar;
    ImageView addButton;
    /**
     * fromNotification comes from the notification extra and makes rows read-only; isDetailsMode
     * is set only when a leaveDetails extra is present; isManager only changes the date header
     * label.
     */
    boolean fromNotification, isManager, isDetailsMode = false;
    RelativeLayout dateSelectSection;
    ScrollView scrollView;
    /**
     * Each element is an object with a dd-MM-yyyy date string, a session value and a
     * working_time_display string; rows, remove buttons and spinners are matched to entries by the
     * date string alone.
     */
    JSONArray compensatoryDates;
    JSONObject leaveType, leaveDetails;
    /**
     * Read from the request's is_reportee flag; only when true are the approve and reject buttons
     * given click listeners.
     */
    private boolean isReportee = false;
    /**
     * Applicant shown in the profile toolbar; when null the plain toolbar is used instead.
     */
    private UserProfile userProfile;
    GreenTheme theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views are bound before readIntentExtras touches scrollView and the
        // note, userProfile is read before setupToolbar picks a toolbar, initTheme needs that
        // toolbar and creates contentHelper and theme, and bindActions and renderDates use those
        // two afterwards.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_comp_off);
        bindViews();
        readIntentExtras();
        setupToolbar();
        initTheme();
        updateHeaderLabel();
        updateActionVisibility();
        showLeaveType();
        bindActions();
        renderDates();
        showStatusSection();
    }

    /**
     * Only views used later are kept in fields; the title, note label, profile toolbar and leave
     * type header lookups are not stored.
     */
    private void bindViews() {
        TextView titleText = findViewById(R.id.title);
        TextView noteLabel = findViewById(R.id.lblNote);
        leaveTypeText = findViewById(R.id.leaveType);
        noteLayout = findViewById(R.id.layout_note);
        statusLayout = findViewById(R.id.layout_status);
        datesList = findViewById(R.id.datesList);
        bottomLayout = findViewById(R.id.bottomLayout);
        dateSelectSection = findViewById(R.id.dateSelectSection);
        noteInput = findViewById(R.id.note);
        statusText = findViewById(R.id.txt_status);
        rejectButton = findViewById(R.id.reject_btn);
        approveButton = findViewById(R.id.approve_btn);
        dateHeader = findViewById(R.id.dateHeader);
        progressBar = findViewById(R.id.progress);
        scrollView = findViewById(R.id.scrollView);
        selectDateLabel = findViewById(R.id.selectDatelbl);
        durationText = findViewById(R.id.duration);
        durationSection = findViewById(R.id.durationSection);

        profileToolbar = findViewById(R.id.profile_img_toolbar);
        findViewById(R.id.profile_toolbar);
        TextView leaveTypeHeaderText = findViewById(R.id.leaveTypeLbl);
        addButton = findViewById(R.id.addBtn);
    }

    /**
     * The profile toolbar is used when an applicant profile was resolved, showing the name and
     * picture and leaving the title blank; otherwise the plain toolbar gets the request title.
     * Whichever is chosen becomes the action bar and is later wrapped by initTheme.
     */
    private void setupToolbar() {
        if (userProfile == null) {
            profileToolbar.setVisibility(View.GONE);
            toolbar = findViewById(R.id.tool_bar);
            toolbar.setTitle(getString(R.string.request_leave_balance));
        } else {
            profileToolbar.setVisibility(View.VISIBLE);
            toolbar = findViewById(R.id.profile_img_toolbar);
            toolbar.setTitle("");
            profileSection = findViewById(R.id.profileSection);
            View profileContainer = findViewById(R.id.profileLayout);
            applicantNameText = findViewById(R.id.txtApplicantName);
            applicantNameText.setText(userProfile.getName());

            // The profile is serialised with Gson and reparsed so the feed helper, which takes a
            // JSONObject, can bind the picture.
            Gson gson = new Gson();
            JSONObject userProfileJson = CalronoHelper.parseJson(gson.toJson(userProfile, UserProfile.class));
            FeedViewUtils.bindProfilePicOnly(profileSection, userProfileJson);
        }
        setSupportActionBar(toolbar);
    }

    private void readIntentExtras() {
        fromNotification = getIntent().getBooleanExtra("notification", false);
        // A parcelable user_profile_data extra takes precedence; otherwise the profile comes from
        // the by object of notification_data, but only when its action_by is user.
        if (getIntent().getExtras().getParcelable("user_profile_data") == null) {
            if (getIntent().getStringExtra("notification_data") != null) {
                JSONObject notificationData = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));
                if (notificationData != null && notificationData.optString("action_by").equals("user")) {
                    Gson gson = new Gson();
                    userProfile = gson.fromJson(notificationData.optJSONObject("by").toString(), UserProfile.class);
                }
            }
        } else {
            userProfile = getIntent().getExtras().getParcelable("user_profile_data");
        }
        // A leaveDetails string switches to details mode and supplies type, reportee flag and
        // dates; without it the leave type and the selectedDate array come as separate JSON
        // strings.
        if (getIntent().getStringExtra("leaveDetails") != null) {
            isDetailsMode = true;
            leaveDetails = CalronoHelper.parseJson(getIntent().getStringExtra("leaveDetails"));
            leaveType = leaveDetails.optJSONObject("type");
            isReportee = leaveDetails.optBoolean("is_reportee");
            compensatoryDates = leaveDetails.optJSONArray("compensatory_dates");
            showLeaveReason();
            scrollView.setVisibility(View.VISIBLE);
        } else {
            leaveType = CalronoHelper.parseJson(getIntent().getStringExtra("leave_type"));
            compensatoryDates = CalronoHelper.parseJsonArray(getIntent().getStringExtra("selectedDate"));
        }
        // A notification that carries no details must load them from the server; the screen shows
        // little until onLeaveDetailsLoaded runs.
        if (getIntent().getStringExtra("leaveDetails") == null && fromNotification) {
            showProgressAndFetch();
        }
        // The manager flag comes from the cached userDetails object stored under the current
        // account id, and is true only when its isManager value is the string 1.
        isManager = CacheStore.getJsonObject(getApplication(), "userDetails_" + CacheStore.getString(getApplication(), "currentAccountId")).optString("isManager").equals("1");
    }


    /**
     * Used as the navigation handler, so the clear icon closes the screen without setting a
     * result.
     */
    private void onBackClicked(View view) {
        finish();
    }


    /* Session picker of one date row; keeps the date's session and the total duration in sync. */
    private void setupSessionSpinner(Spinner sessionSpinner) {
        ArrayAdapter<String> sessionAdapter = new ArrayAdapter<>(this, R.layout.leave_spinner_item, sessionOptions);
        sessionAdapter.setDropDownViewResource(R.layout.leave_spinner_item);
        sessionSpinner.setAdapter(sessionAdapter);
        sessionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's tag holds the row's date, so the chosen label, lowercased to full,
                // first or second, is written into the matching date object before the total is
                // recomputed.
                updateSession(sessionSpinner.getTag().toString(), sessionOptions[position].toLowerCase());
                updateDuration();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.v("", "");
            }
        });
    }

    /**
     * The work dates label replaces the layout default for managers and for existing requests.
     */
    private void updateHeaderLabel() {
        if (isManager || isDetailsMode) {
            selectDateLabel.setText(R.string.work_dates);
        }
    }

    /**
     * Rebuilds every row from compensatoryDates; with no dates the header is hidden but old rows
     * and the duration are left as they were, since the early return skips removeAllViews and
     * updateDuration.
     */
    private void renderDates() {
        dateHeader.setVisibility(View.GONE);
        if (compensatoryDates == null || compensatoryDates.length() == 0) {
            return;
        }
        datesList.removeAllViews();
        dateHeader.setVisibility(View.VISIBLE);
        // Maps each date string to its row so a remove tap can find the view from the button's
        // tag; with duplicate dates only the last row for that date is kept.
        final Map<String, View> viewsByDate = new HashMap<>();
        // Dates arrive as dd-MM-yyyy and are shown as day, short month name and short weekday; a
        // string that fails to parse is shown unchanged.
        SimpleDateFormat inputDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat outputDate = new SimpleDateFormat("dd MMM (EE)", Locale.US);

        for (int index = 0; index < compensatoryDates.length(); index++) {
            // Rows are inflated with the application context and no parent, and their three text
            // views get the theme's typeface.
            View item = LayoutInflater.from(getApplicationContext()).inflate(R.layout.apply_compoff_list_item, null, false);
            final ImageView removeBtn = item.findViewById(R.id.ivClose);
            TextView dateText = item.findViewById(R.id.dateTxt);
            TextView timeText = item.findViewById(R.id.timeTxt);
            TextView sessionText = item.findViewById(R.id.sessionTv);
            Spinner sessionSpinner = item.findViewById(R.id.session_spinner);
            dateText.setTypeface(theme.themeCache.getTypeface());
            timeText.setTypeface(theme.themeCache.getTypeface());
            sessionText.setTypeface(theme.themeCache.getTypeface());
            setupSessionSpinner(sessionSpinner);

            JSONObject currentDate = compensatoryDates.optJSONObject(index);
            String rawDate = currentDate.optString("date");
            try {
                Date parsedDate = inputDate.parse(rawDate);
                dateText.setText(outputDate.format(parsedDate));
            } catch (ParseException e) {
                e.printStackTrace();
                dateText.setText(currentDate.optString("date"));
            }
            removeBtn.setTag(currentDate.optString("date"));
            sessionSpinner.setTag(currentDate.optString("date"));
            // Picks the option whose label equals the stored session ignoring case; with no match
            // the spinner keeps its first option, Full.
            for (int option = 0; option < sessionOptions.length; option++) {
                if (sessionOptions[option].equalsIgnoreCase(currentDate.optString("session"))) {
                    sessionSpinner.setSelection(option);
                }
            }
            timeText.setText(currentDate.optString("working_time_display"));

            viewsByDate.put(currentDate.optString("date"), item);
            // Removal edits the data first, then drops the row, then recomputes, so the total
            // never counts a removed date.
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDate(removeBtn.getTag().toString());
                    datesList.removeView(viewsByDate.get(removeBtn.getTag()));
                    updateDuration();
                }
            });
            // Existing requests and notifications show the session as plain capitalised text and
            // offer no removal.
            if (isDetailsMode || fromNotification) {
                removeBtn.setVisibility(View.GONE);
                sessionSpinner.setVisibility(View.GONE);
                sessionText.setText(FeedViewUtils.capitalize(currentDate.optString("session")));
                sessionText.setVisibility(View.VISIBLE);
            }
            datesList.addView(item);
        }
        updateDuration();
    }

    /**
     * Adds 1.0 for each full session and 0.5 for first or second; any other value adds nothing.
     * For full, first and second the label reads 2.0, as String.valueOf prints the double. With no
     * dates the section is hidden and the label set to 0.0.
     */
    private void updateDuration() {
        double totalDuration = 0.0;
        if (compensatoryDates == null || compensatoryDates.length() <= 0) {
            durationSection.setVisibility(View.GONE);
        } else {
            durationSection.setVisibility(View.VISIBLE);
            for (int index = 0; index < compensatoryDates.length(); index++) {
                JSONObject currentDate = compensatoryDates.optJSONObject(index);
                if (currentDate != null) {
                    String sessionType = currentDate.optString("session");
                    switch (sessionType) {
                        case "full":
                            totalDuration += 1.0;
                            break;
                        case "first":
                        case "second":
                            totalDuration += 0.5;
                            break;
                    }
                }
            }
        }
        durationText.setText(String.valueOf(totalDuration));
    }

    /**
     * Removes only the first entry whose date equals the given string, passing its index to
     * CalronoHelper.excludeIndices and replacing compensatoryDates with the array it returns; with
     * no match the array is left as it is.
     */
    private void removeDate(String dateToRemove) {
        if (compensatoryDates == null || compensatoryDates.length() <= 0) {
            return;
        }
        for (int index = 0; index < compensatoryDates.length(); index++) {
            JSONObject currentDate = compensatoryDates.optJSONObject(index);
            if (currentDate.optString("date").equals(dateToRemove)) {
                List<Integer> indicesToRemove = new ArrayList<>();
                indicesToRemove.add(index);
                compensatoryDates = CalronoHelper.excludeIndices(indicesToRemove, compensatoryDates);
                return;
            }
        }
    }

    /**
     * Runs from onCreate and again after a fetched request is applied, so listeners are simply
     * reassigned. The date section opens the picker only for a new request, and decision buttons
     * get handlers only for a reportee's request.
     */
    private void bindActions() {
        contentHelper.setNavigationIcon(
                androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_clear_black_24dp));
        contentHelper.setNavigationClickListener(this::onBackClicked);
        if (!isDetailsMode && !fromNotification) {
            dateSelectSection.setOnClickListener(createDateSelectListener());
        }
        if (isReportee) {
            rejectButton.setOnClickListener(this::onRejectClicked);
            approveButton.setOnClickListener(this::onApproveClicked);
        }
    }

    private void onRejectClicked(View view) {
        sendDecision("rejected");
    }

    private void onApproveClicked(View v) {
        sendDecision("approved");
    }

    /**
     * Starts CompOffDates with request code 5, the code onActivityResult checks, passing the leave
     * type and the current dates as JSON strings, or an empty string when there are none.
     */
    private View.OnClickListener createDateSelectListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ApplyCompOffActivity.this, CompOffDates.class);
                intent.putExtra("leave_type", leaveType.toString());
                intent.putExtra("selectedDate", compensatoryDates == null ? "" : compensatoryDates.toString());
                startActivityForResult(intent, 5);
            }
        };
    }

    private void showLeaveReason() {
        // Shows the reason read-only, or hides the note section when there is none
        if (leaveDetails.optString("leave_reason").equals("")) {
            noteLayout.setVisibility(View.GONE);
        } else {
            noteInput.setText(leaveDetails.optString("leave_reason"));
            noteInput.setEnabled(false);
        }
    }

    /**
     * The progress bar shown here is hidden by onLeaveDetailsLoaded whatever the response code.
     */
    private void showProgressAndFetch() {
        progressBar.setVisibility(View.VISIBLE);
        fetchLeaveDetails();
    }


    /**
     * Marks the notification read by its pk extra cast to int, with -1 when absent, then posts the
     * notification's _id as leave_id together with the user and account ids to leave/get-leave/;
     * the response reaches onLeaveDetailsLoaded.
     */
    private void fetchLeaveDetails() {
        long notificationId = getIntent().getLongExtra("pk", -1);
        AppDatabase.getInstance(getApplicationContext()).markNotificationRead((int) notificationId);
        JSONObject notificationPayload = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));
        String leaveId = notificationPayload.optString("_id");
        try {
            JSONObject leaveDataRequest = new JSONObject();
            JSONObject requestEnvelope = new JSONObject();
            leaveDataRequest.put("leave_id", leaveId);
            leaveDataRequest.put(AppConstants.userIdKey, accountDetails.optString("userId"));
            leaveDataRequest.put("accountId", accountDetails.optString("accountId"));
            requestEnvelope.put("url", AppConstants.baseUrl + "leave/get-leave/");
            requestEnvelope.put("data", leaveDataRequest);
            PostToServerTask task = new PostToServerTask(getApplicationContext(), (body, statusCode) ->
                    onLeaveDetailsLoaded(body, statusCode), 2, accountDetails.optString("accountId"));
            task.execute(new JSONObject[]{requestEnvelope});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Only a 200 response is handled; any other code just hides the progress bar. A success flag
     * applies the result, a reason is shown and closes the screen with RESULT_CANCELED, and
     * anything else shows a generic error and stays open.
     */
    private void onLeaveDetailsLoaded(String resultJson, int httpCode) {
        if (httpCode == 200) {
            JSONObject responseJson = CalronoHelper.parseJson(resultJson);
            if (responseJson.optBoolean("success")) {
                applyLeaveDetails(responseJson);
            } else if (responseJson.has("reason")) {
                Toast.makeText(getApplicationContext(), responseJson.optString("reason"), Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Unknown status values leave the text and color as they were.
     */
    private void showStatus(String statusValue) {
        switch (statusValue) {
            case "pending":
                statusText.setText("pending");
                statusText.setTextColor(getResources().getColor(R.color.pending));
                break;
            case "rejected":
                statusText.setText("rejected");
                statusText.setTextColor(getResources().getColor(R.color.rejected));
                break;
            case "approved":
                statusText.setText("approved");
                statusText.setTextColor(getResources().getColor(R.color.calrono_blue));
                break;
        }
    }

    /**
     * Rebuilds the screen with the fetched request by running the same steps as onCreate, now that
     * details exist, with isManager taken from the notification's action_by. The scroll view is
     * made visible last because updateActionVisibility hides it for notifications.
     */
    private void applyLeaveDetails(JSONObject responseJson) {
        isManager = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data")).optString("action_by").equals("user");
        leaveDetails = responseJson.optJSONObject("result");
        leaveType = leaveDetails.optJSONObject("type");
        compensatoryDates = leaveDetails.optJSONArray("compensatory_dates");
        isReportee = leaveDetails.optBoolean("is_reportee");
        showLeaveReason();
        showLeaveType();
        selectDateLabel.setText(R.string.work_dates);
        renderDates();
        bindActions();
        updateActionVisibility();
        showStatusSection();
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until details exist. With an applicant profile the raw status text is set after
     * showStatus, which also covers values showStatus ignores, while the color it set stays.
     */
    private void showStatusSection() {
        if (leaveDetails != null) {
            String statusValue = leaveDetails.optString("status");
            showStatus(statusValue);
            if (userProfile == null) {
                statusLayout.setVisibility(View.VISIBLE);
            } else {
                statusLayout.setVisibility(View.VISIBLE);
                statusText.setText(statusValue);
            }
        }
    }

    /**
     * Applies visibility rules in order, later rules overriding earlier ones; without details
     * nothing changes. For example, a pending request from a reportee shows both buttons, but if
     * its user_id equals the current user the bar is hidden again.
     */
    private void updateActionVisibility() {
        boolean actionAllowed = getIntent().getBooleanExtra("action_allowed", false);
        if (leaveDetails == null) {
            return;
        }
        if (isDetailsMode) {
            setAddButtonVisible(false);
        }
        // A rejected request hides the whole bar; an approved one hides only approve, so reject
        // stays available.
        if (leaveDetails.optBoolean("is_reportee")) {
            setActionsVisible(true);
            String statusValue = leaveDetails.optString("status");
            switch (statusValue) {
                case "rejected":
                    setActionsVisible(false);
                    approveButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                    break;
                case "approved":
                    approveButton.setVisibility(View.GONE);
                    break;
            }
            setAddButtonVisible(false);
        } else {
            setActionsVisible(false);
        }
        if (leaveDetails.optString("user_id").equals(getUserId())) {
            setActionsVisible(false);
        }
        // For a notification the scroll view is hidden; otherwise an action_allowed extra hides
        // the bar and leaves the add button invisible yet still taking space.
        if (fromNotification) {
            scrollView.setVisibility(View.GONE);
            setAddButtonVisible(false);
        } else if (actionAllowed) {
            setActionsVisible(false);
            addButton.setVisibility(View.INVISIBLE);
        }
    }

    private void setActionsVisible(boolean visible) {
        if (visible) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Left unchanged while leaveType is null, as before a notification's details load.
     */
    private void showLeaveType() {
        if (leaveType != null) {
            leaveTypeText.setText(leaveType.optString("type"));
        }
    }

    /**
     * Builds a payload with a single leaves entry carrying the request id, its version as a
     * string, the decision and an empty reject reason. The result intent is set before finishing
     * so the caller receives it; only from a notification is the payload also posted directly.
     */
    private void sendDecision(String status) {
        JSONArray leaves = new JSONArray();
        JSONObject leaveEntry = new JSONObject();
        JSONObject payload = new JSONObject();
        CalronoHelper.putSafe(leaveEntry, "leave_id", leaveDetails.optString("_id"));
        CalronoHelper.putSafe(leaveEntry, "version", leaveDetails.opt("version").toString());
        CalronoHelper.putSafe(leaveEntry, "status", status);
        CalronoHelper.putSafe(leaveEntry, "reject_reason", "");
        leaves.put(leaveEntry);
        CalronoHelper.putSafe(payload, "leaves", leaves);
        CalronoHelper.putSafe(payload, "leave_id", leaveDetails.optString("_id"));
        CalronoHelper.putSafe(payload, "user_id", getUserId());
        CalronoHelper.putSafe(payload, "accountId", getAccountId());
        // From a notification the user and account ids come from accountDetails and overwrite
        // those set just above.
        if (fromNotification) {
            CalronoHelper.putSafe(payload, "user_id", accountDetails.optString("userId"));
            CalronoHelper.putSafe(payload, "accountId", accountDetails.optString("accountId"));
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("data", payload.toString());
        resultIntent.putExtra("action", "compoff_managerAction");
        setResult(Activity.RESULT_OK, resultIntent);
        if (fromNotification) {
            sendManagerRequest(payload);
        }
        finish();
    }

    /**
     * Posts the decision to leave/update-leave/, passing the leave id and account id to the task;
     * the callback ignores the response, and the screen finishes right after queuing it.
     */
    private void sendManagerRequest(JSONObject payload) {
        JSONObject requestDefinition = new JSONObject();
        CalronoHelper.putSafe(requestDefinition, "url", AppConstants.baseUrl + "leave/update-leave/");
        CalronoHelper.putSafe(requestDefinition, "data", payload);
        PostToServerTask task = new PostToServerTask(getApplicationContext(), (response, statusCode, extra) -> {},
                2, requestDefinition.optJSONObject("data").optString("leave_id"), accountDetails.optString("accountId"));
        task.execute(new JSONObject[]{requestDefinition});
    }

    /**
     * Writes the session into the first entry with the given date; that object lives inside
     * compensatoryDates, so the change reaches the duration and the submit payload.
     */
    private void updateSession(String dateValue, String sessionValue) {
        if (compensatoryDates == null || compensatoryDates.length() <= 0) {
            return;
        }
        for (int index = 0; index < compensatoryDates.length(); index++) {
            JSONObject currentDate = compensatoryDates.optJSONObject(index);
            if (currentDate.optString("date").equals(dateValue)) {
                CalronoHelper.putSafe(currentDate, "session", sessionValue);
                return;
            }
        }
    }

    /**
     * The payload always starts as pending with compensatory set to 1, copies only the leave
     * type's _id and type, and stamps applied_on with the device's current local time as
     * dd-MM-yyyy HH:mm:ss.
     */
    private JSONObject buildSubmitPayload() {
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        JSONObject payload = new JSONObject();
        CalronoHelper.putSafe(payload, "compensatory_dates", compensatoryDates);
        JSONObject typeObject = new JSONObject();
        CalronoHelper.putSafe(typeObject, "_id", leaveType.optString("_id"));
        CalronoHelper.putSafe(typeObject, "type", leaveType.optString("type"));
        CalronoHelper.putSafe(payload, "type", typeObject);
        CalronoHelper.putSafe(payload, "status", "pending");
        CalronoHelper.putSafe(payload, "duration", calculateDuration());
        CalronoHelper.putSafe(payload, "compensatory", 1);
        CalronoHelper.putSafe(payload, "leave_reason", noteInput.getText().toString().trim());
        CalronoHelper.putSafe(payload, "applied_on", outputFormat.format(Calendar.getInstance().getTime()));
        return payload;
    }

    /**
     * Unlike updateDuration, any session other than full adds 0.5, including an empty or unknown
     * one; full, first and an empty session give 1.0 + 0.5 + 0.5 = 2.0.
     */
    private double calculateDuration() {
        double total = 0.0;
        if (compensatoryDates != null) {
            for (int index = 0; index < compensatoryDates.length(); index++) {
                JSONObject currentDate = compensatoryDates.optJSONObject(index);
                if (currentDate != null) {
                    String session = currentDate.optString("session");
                    // Determine fraction based on session type.
                    total += session.equals("full") ? 1.0 : 0.5;
                }
            }
        }
        return total;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Outside notifications the action view becomes the submit button and also reveals the
        // scroll view; for notifications its text is blanked and it gets no handler. Details mode
        // hides the item entirely.
        getMenuInflater().inflate(R.menu.leave_filter, menu);
        contentHelper.tintMenuIcons(menu);
        filterMenuItem = menu.findItem(R.id.leave_filter);
        View actionView = filterMenuItem.getActionView();
        if (actionView != null) {
            if (!fromNotification) {
                ((TextView)actionView.findViewById(R.id.menuItemText)).setText(getString(R.string.submit));
                ((TextView)actionView.findViewById(R.id.menuItemText)).setTextColor(theme.secondaryTextColor);
                scrollView.setVisibility(View.VISIBLE);
                actionView.setOnClickListener(v -> onSubmitClicked(v));
            } else {
                ((TextView)actionView.findViewById(R.id.menuItemText)).setText("");
            }
        }
        if (isDetailsMode) {
            filterMenuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Submits 300 ms after the tap through the view's message queue when a network is connected,
     * and only shows a toast otherwise.
     */
    private void onSubmitClicked(View view) {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            view.postDelayed(this::submitCompOff, 300);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * At least one date is required. The request is not sent here: the payload goes back in the
     * result intent under the action compoff_user.
     */
    private void submitCompOff() {
        if (compensatoryDates != null && compensatoryDates.length() > 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("data", buildSubmitPayload().toString());
            resultIntent.putExtra("action", "compoff_user");
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.select_date), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.leaveModule;
    }

    /**
     * Needs toolbar already set by setupToolbar; assigns theme and contentHelper, which
     * renderDates and bindActions use afterwards.
     */
    public void initTheme() {
        theme = new GreenTheme(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, theme);
        applyStatusBarStyle(theme.getSurfaceColor());
        addButton.setColorFilter(theme.getAccentColor());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 5 with an OK result and a dates extra replaces the dates; renderDates
        // already recomputes the duration, so the second updateDuration yields the same value.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && intent != null && intent.getStringExtra("dates") != null) {
            compensatoryDates = CalronoHelper.parseJsonArray(intent.getStringExtra("dates"));
            renderDates();
            updateDuration();
        }
    }

    /**
     * Hiding uses GONE so the layout closes the gap, unlike the INVISIBLE used for action_allowed.
     */
    public void setAddButtonVisible(boolean visible) {
        if (visible) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

}
