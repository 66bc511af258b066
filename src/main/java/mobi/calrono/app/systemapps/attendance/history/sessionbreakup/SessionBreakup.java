/*
 * Shows the attendance events of one day at a time, taken from a list of day sessions, and lets
 * the user step between days with two arrow buttons. onCreate binds the views, applies the theme
 * and reads the intent: view type, date, author JSON and starting index. It then takes the
 * sessions array from SharedHolder and calls refreshList. refreshList turns the chosen day's
 * events into a newest-first list of rows with dividers and hands it to SessionBreakupAdapter. It
 * also updates the total time, the date title and the dimming of the arrows. The field position is
 * the state shared by refreshList, showDate, updateNavButtons and the click handlers.
 */
package mobi.calrono.app.systemapps.attendance.history.sessionbreakup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.history.AttendanceBaseActivity;
import mobi.calrono.app.systemapps.attendance.history.SharedHolder;
import mobi.calrono.app.util.NetworkStateReceiver;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreyWhiteTheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionBreakup extends AttendanceBaseActivity {

    /**
     * Starts empty and falls back to an empty object when the extra does not parse, so optString
     * lookups here and in the adapter's tracking payload need no null check.
     */
    JSONObject author = new JSONObject();
    /**
     * Day sessions read for "date", "checkin" and "break_ups"; null until loadSessions runs, and
     * refreshList does nothing while it is null.
     */
    JSONArray sessions;
    mobi.calrono.app.systemapps.attendance.history.sessionbreakup.SessionBreakupAdapter adapter;
    /**
     * Parsed from the "date" extra; the adapter compares each event timestamp with it to decide
     * whether a row also shows month and day.
     */
    Calendar date;

    ImageView nextButton, prevButton;
    LinearLayout profilePic;
    TextView currentMonth;
    private InputTextView authorName, authorDesignation;
    private TextView dateText, totalTime;
    private Attnd.AppViewType appViewType;
    private ListView historyList;
    private Toolbar toolbar;
    /**
     * Index into sessions of the day on screen; any change must be followed by refreshList so the
     * list, title, total and arrows agree.
     */
    private int position = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitSession();
    }

    private void exitSession() {
        TransitionUtil.fadeInSlideRight(this);
    }

    private void readIntentExtras() {
        author = CalronoHelper.parseJson(getIntent().getStringExtra("author"));
        // CalronoHelper.parseJson can yield null here, for example when the "author" extra is
        // missing.
        if (author == null) {
            author = new JSONObject();
        }
        position = getIntent().getIntExtra("list_position", 0);
    }
    private void loadSessions() {
        // The cast throws ClassCastException if the holder holds anything but a JSONArray; the
        // holder is cleared right after reading.
        sessions = (JSONArray) SharedHolder.getInstance().get();
        SharedHolder.getInstance().clear();
        refreshList();
    }
    private void initFromIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appViewType = (Attnd.AppViewType) extras.get("viewType");
            date = CalronoHelper.parseCalendar(extras.getString("date"), "dd MMM yyyy");
            // The adapter must exist and be attached before loadSessions, because refreshList
            // calls adapter.setItems; historyList is already bound by bindViews.
            adapter = new SessionBreakupAdapter(this);
            historyList.setAdapter(adapter);
            readIntentExtras();
            loadSessions();
        } else {
            // onCreate goes on after finish(); appViewType then stays null, so setupHeader matches
            // neither branch.
            finish();
        }
    }
    private void bindViews() {
        nextButton = findViewById(R.id.next_btn);
        prevButton = findViewById(R.id.prev_btn);
        profilePic = findViewById(R.id.profile_pic);
        authorName = findViewById(R.id.author_name);
        authorDesignation = findViewById(R.id.author_designation);
        currentMonth = findViewById(R.id.current_month);
        toolbar = findViewById(R.id.tool_bar);
        historyList = findViewById(R.id.history_list);
        dateText = findViewById(R.id.dateTxt);
        totalTime = findViewById(R.id.total_time_clocked);
    }

    private void setupHeader() {
        // The user view shows a fixed title with no picture; the manager view shows the author's
        // name, designations and a 40dp profile picture.
        if (appViewType == Attnd.AppViewType.USER_VIEW) {
            authorName.setText(getString(R.string.day_breakup));
            profilePic.setVisibility(View.GONE);
        } else if (appViewType == Attnd.AppViewType.MANAGER_VIEW) {
            authorName.setText(author.optString("name", null));
            authorDesignation.setText(author.optString("designations", null));
            FeedViewUtils.bindProfilePicWithLoader(profilePic, author, CalronoHelper.dpToPx(40, getApplicationContext()));
        }
    }

    /**
     * Maps raw events to adapter rows: "at" is the raw timestamp, "action_time" the short time and
     * "coordinates" is [lat, lon]. Rows also carry optional location text, office, auto-logout and
     * synced flags. A divider row follows each logout or stopAtt. A null entry still adds an empty
     * row.
     */
    private JSONArray buildBreakupItems(JSONArray breakups) {
        JSONArray items = new JSONArray();
        if (breakups != null) {
            for (int i = 0; i < breakups.length(); i++) {
                JSONObject item = new JSONObject();
                JSONObject breakup = breakups.optJSONObject(i);
                if (breakup != null) {

                    // Example: a raw time of 14:05 in the "dd-MM-yyyy HH:mm:ss.SSS" form becomes
                    // "02:05 PM", lowercased below to "02:05 pm".
                    String time = CalronoHelper.reformatDateStr(breakup.optString("action_time"),
                            "dd-MM-yyyy HH:mm:ss.SSS", "hh:mm aa");

                    // The raw value is kept for the adapter's same-day check and for the tracking
                    // payload's local_time.
                    CalronoHelper.putSafe(item, "at", breakup.optString("action_time"));
                    CalronoHelper.putSafe(item, "action_time", time.toLowerCase());
                    CalronoHelper.putSafe(item, "action", breakup.optString("action"));

                    if (breakup.has("display_location"))
                        CalronoHelper.putSafe(item, "display_location", breakup.optString("display_location"));

                    // Always stored, possibly empty; the adapter reads index 0 as latitude and 1
                    // as longitude.
                    JSONArray coordinates = new JSONArray();
                    if (breakup.optJSONObject("location") != null) {
                        JSONObject location = breakup.optJSONObject("location");
                        if (location.has("coordinates")) {
                            // stored as [lon, lat]; reordered to [lat, lon]
                            try {
                                coordinates.put(location.optJSONArray("coordinates").optDouble(1));
                                coordinates.put(location.optJSONArray("coordinates").optDouble(0));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // On Android, JSONArray.put(double) throws JSONException for NaN,
                            // which optDouble returns for a missing key. A location without "lat"
                            // leaves coordinates empty; one with "lat" but no "lon" leaves only
                            // [lat].
                            try {
                            coordinates.put(location.optDouble("lat"));
                            coordinates.put(location.optDouble("lon"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (breakup.has("latitude")) {
                        try {
                            coordinates.put(breakup.optDouble("latitude"));
                            coordinates.put(breakup.optDouble("longitude"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    CalronoHelper.putSafe(item, "coordinates", coordinates);

                    if (breakup.has("office") && breakup.optString("office") != null) {
                        CalronoHelper.putSafe(item, "office", breakup.optJSONObject("office"));
                    }

                    // Either key is accepted, and both are stored under "is_auto_logout", with
                    // "is_auto_logout" preferred.
                    if (breakup.has("is_auto_logout")) {
                        CalronoHelper.putSafe(item, "is_auto_logout", breakup.optBoolean("is_auto_logout"));
                    } else if (breakup.has("is_auto")) {
                        CalronoHelper.putSafe(item, "is_auto_logout", breakup.optBoolean("is_auto"));
                    }

                    if (breakup.has("synced")) {
                        CalronoHelper.putSafe(item, "synced", breakup.optBoolean("synced"));
                    }
                }
                items.put(item);

                // a divider follows every session end except the last entry
                JSONObject divider = null;
                if (i < breakups.length() - 1) {
                    if (breakups.optJSONObject(i).optString("action").equals("logout")
                            || breakups.optJSONObject(i).optString("action").equals("stopAtt")) {
                        divider = new JSONObject();
                        CalronoHelper.putSafe(divider, "item", "default");
                        CalronoHelper.putSafe(divider, "type", "divider");
                    }
                }

                if (divider != null) items.put(divider);

            }
        }

        // Reversed so the latest event comes first. For example, [login, logout, login] builds
        // [login, logout, divider, login] and is returned as [login, divider, logout, login].
        return reverseArray(items);
    }

    /**
     * Builds a new array and leaves the input untouched.
     */
    private JSONArray reverseArray(JSONArray jsonArray) {
        JSONArray temp = new JSONArray();
        for (int i=jsonArray.length()-1; i >= 0; i--) {
            temp.put(jsonArray.optJSONObject(i));
        }
        return temp;
    }

    private void applyTextColors() {
        authorName.setTextColor(themeColors.primaryTextColor);
        authorDesignation.setTextColor(themeColors.primaryTextColor);
        dateText.setTextColor(themeColors.secondaryTextColor);
        totalTime.setTextColor(themeColors.primaryTextColor);
    }

    private void applyTypefaces() {
        authorName.setTypeface(fonts.getBoldFont());
        authorDesignation.setTypeface(fonts.getRegularFont());
        dateText.setTypeface(fonts.getRegularFont());
        totalTime.setTypeface(fonts.getBoldFont());
        currentMonth.setTypeface(fonts.getBoldFont());
    }

    /**
     * The total comes from break_ups even when the list shows check-ins; a null array leaves the
     * previous total on screen.
     */
    private void showTotalTime(JSONArray breakups) {
        if (breakups != null) {
            totalTime.setText(AttendanceMainActivity.formatMinutes(AttendanceMainActivity.totalWorkedMinutes(breakups)));
        }
    }

    private void setClickListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "next" arrow moves to a lower index and stops at 0.
                if ((position - 1) < 0) return;
                position--;
                refreshList();
            }
        });


        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "previous" arrow moves to a higher index and stops at the last session.
                if (sessions != null && (position + 1) >= sessions.length()) return;
                position++;
                refreshList();
            }
        });


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                exitSession();
            }
        });
    }

    private void showDate() {
        // Reached only through refreshList after its null check, so the session object at position
        // exists here.
        Calendar mCalendar = CalronoHelper.parseCalendar(sessions.optJSONObject(position).optString("date"), "dd MMM yyyy");
        String monthTitle = CalronoHelper.formatRelativeDate(mCalendar, "EEE, dd MMM ''yy");
        currentMonth.setText(monthTitle);
    }

    private void refreshList() {
        // A missing session array, or a position with no object, leaves the current list and
        // labels unchanged.
        if (sessions == null || sessions.optJSONObject(position) == null) return;
        JSONArray items = new JSONArray();

        // Check-in events are listed when the day has a non-empty "checkin" array; otherwise
        // "break_ups" is used.
        JSONArray breakups = sessions.optJSONObject(position).has("checkin") && sessions.optJSONObject(position).optJSONArray("checkin").length() > 0 ?
                sessions.optJSONObject(position).optJSONArray("checkin") : sessions.optJSONObject(position).optJSONArray("break_ups");

        items = buildBreakupItems(breakups);

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        showTotalTime(sessions.optJSONObject(position).optJSONArray("break_ups"));
        showDate();
        updateNavButtons();
    }

    @Override
    public void applyTheme() {

        super.applyTheme();

        // Replaces whatever theme super set; applyTextColors below reads these colors, so it must
        // run after this assignment.
        themeColors = new GreyWhiteTheme(this);
        contentHelper = new ToolbarStyler(toolbar, themeColors);
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_clear_white_24dp));

        styleToolbar();
        applyTextColors();
        applyTypefaces();

    }

    protected void updateNavButtons() {
        // Only the alpha changes; the click handlers enforce the bounds. With 3 sessions and
        // position 2, "previous" is dimmed to 0.3 and "next" stays at 1.0.
        if (position >= sessions.length()-1) {
            prevButton.setAlpha(0.3f);
        } else {
            prevButton.setAlpha(1.0f);
        }
        if ((position - 1) < 0) {
            nextButton.setAlpha(0.3f);
        } else {
            nextButton.setAlpha(1.0f);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attnd_hist_session_breakup);

        // Order matters: the views must be bound before theming and adapter setup, and
        // initFromIntent sets appViewType and author, which setupHeader reads.
        bindViews();
        applyTheme();
        initFromIntent();
        setupHeader();


        networkStateReceiver = new NetworkStateReceiver(this, R.id.root_layout, null);
        new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

        // The toolbar becomes the action bar with its title hidden; the layout's own labels show
        // the heading.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        setClickListeners();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    BroadcastReceiver autoLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };


    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Unregistered on each pause; the exception an unregistered receiver would cause is
            // only logged.
            unregisterReceiver(autoLogoutReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume to pair with the unregister in onPause.
        IntentFilter filter = new IntentFilter("broadcast_attnd_autologout");
        registerReceiver(autoLogoutReceiver, filter);
    }

}
