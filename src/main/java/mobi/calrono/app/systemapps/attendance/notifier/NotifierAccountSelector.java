/*
 * Lets the user choose which account a tapped attendance notification should open, and skips the
 * list when only one account applies. onCreate branches on the intent action. For a reminder tap
 * it filters the cached account details in the background and shows the eligible ones. For a
 * pending-action tap it lists the ids in PendingActionsNotifier.pendingAccountIds. In both paths a
 * row position indexes the order used to build the names, and openAccount picks the destination
 * screen from the same stored action.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.PendingActionsNotifier;
import mobi.calrono.app.systemapps.attendance.history.daybreakup.DayBreakup;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifierAccountSelector extends AppCompatActivity {
    /**
     * This holds the intent action set in onCreate; openAccount reads it to choose the screen to
     * start.
     */
    String action;
    TextView titleView;
    RelativeLayout headerLayout;
    ListView accountListView;
    /**
     * Display names, kept parallel to accountIds in the pending-action path and to the filtered
     * JSON array in the reminder path.
     */
    ArrayList<String> accountNames = new ArrayList();
    ArrayList<String> accountIds = new ArrayList<>();

    private void showContent() {
        headerLayout.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        accountListView.setVisibility(View.VISIBLE);
    }

    /**
     * Filters the cached accountDetails array off the main thread and hands the result to
     * showAccounts in onPostExecute, which runs on the main thread.
     */
    private void loadAccounts(final String attndAction) {

        AsyncTask<String, Void, JSONArray> asyncTask = new AsyncTask<String, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(String... params) {
                String attndAction = params[0];
                JSONArray accountDetails = CacheStore.getJsonArray(getApplicationContext(), "accountDetails");
                ArrayList<Integer> ineligibleAccounts = new ArrayList();
                // Indices are collected in ascending order and removed in one call to
                // CalronoHelper.excludeIndices, whose result replaces the array. When every
                // account is eligible, the cached array is returned as read.
                for (int i = 0; i < accountDetails.length(); i++) {
                    JSONObject accountJson = accountDetails.optJSONObject(i);
                    String accountId = accountJson.optString("accountId");
                    boolean eligible = isAccountEligible(attndAction, accountId);
                    if (!eligible) {
                        ineligibleAccounts.add(i);
                    }
                }
                if (!ineligibleAccounts.isEmpty()) {
                    accountDetails = CalronoHelper.excludeIndices(ineligibleAccounts, accountDetails);
                }
                return accountDetails;
            }

            @Override
            protected void onPostExecute(JSONArray jsonObject) {
                super.onPostExecute(jsonObject);
                showAccounts(jsonObject);
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attndAction);
    }

    /**
     * Searches the cached account details in order. It returns null when no entry has this id or
     * the matching entry has no name, and the caller substitutes a placeholder.
     */
    private String getAccountName(String accountId) {
        JSONArray jsonArray = CacheStore.getJsonArray(this, "accountDetails");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            String cachedAccountId = jsonObject.optString("accountId");
            if (accountId.equals(cachedAccountId)) {
                return jsonObject.optString("name", null);
            }
        }
        return null;
    }

    /**
     * With exactly one account it opens that account at once and finishes, so no list is shown.
     * With more, it reveals the header, title and list, and maps a tapped row back to the array by
     * position.
     */
    private void showAccounts(final JSONArray accounts) {
        if (accounts.length() == 0) {
            Log.d("calrono", "SHOULD_NOT_COME - 0 accounts for reminder dialog list");
            getApplicationContext().stopService(new Intent(getApplicationContext(), NotifierService.class));
            finish();
        }
        if (accounts.length() == 1) {
            JSONObject jsonObject = accounts.optJSONObject(0);
            String accountId = jsonObject.optString("accountId");
            openAccount(accountId);
            finish();
        } else {
            showContent();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject jsonObject = accounts.optJSONObject(i);
                // The fallback name keeps the names list the same length as the array, so row
                // positions stay aligned with it.
                String name = jsonObject.optString("name", "not found");
                accountNames.add(name);
            }

            ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.attnd_account_selector_list_item, android.R.id.text1, accountNames);
            accountListView.setAdapter(adapter);

            accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject jsonObject = accounts.optJSONObject(position);
                    String accountId = jsonObject.optString("accountId");
                    openAccount(accountId);
                }
            });
        }
    }

    /**
     * An account qualifies only if it has a stored attendance record and its login reminder
     * preference is on. Then to_time needs the account not to be logged out, and from_time needs
     * it to be logged out; any other action gives false. For example, a logged-out account with
     * reminders on is listed for from_time but not for to_time.
     */
    private boolean isAccountEligible(String attndAction, String accountId) {
        boolean result = false;

        boolean accountReminderEnabled = Attnd.getBooleanPreference(getApplicationContext(), "attendance_login_reminder_preferences_key", accountId);
        boolean isAttendanceLoggedIn = AppUtils.hasStoredRecord(accountId, getApplicationContext(), "attendance");
        if (isAttendanceLoggedIn && accountReminderEnabled) {
            switch (attndAction) {
                case "to_time":
                    boolean loggedOut = Attnd.isLoggedOut(accountId, getApplicationContext());
                    result = !loggedOut;
                    break;
                case "from_time":
                    result = Attnd.isLoggedOut(accountId, getApplicationContext());
                    break;
                default:
                    result = false;
                    Log.d("calrono", "attndAction not provided in reminder dialog activity");
                    break;
            }
        }
        return result;
    }

    /**
     * Builds the account JSON and passes it as accountDetailsDto. An action other than the two
     * notification flags starts nothing.
     */
    private void openAccount(String accountId) {
        JSONObject accountJson = CalronoHelper.buildAccountJson(this, accountId);

        if ("attendance_reminder_notf_click_flag".equals(action)) {
            Intent intent = new Intent(this, AttendanceMainActivity.class);
            intent.putExtra("accountDetailsDto", accountJson.toString());
            // CLEAR_TOP with SINGLE_TOP reuses an existing AttendanceMainActivity and removes the
            // activities above it, rather than stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if ("attendance_pending_action_notf_click_flag".equals(action)) {
            Intent intent = new Intent(this, DayBreakup.class);
            intent.putExtra("accountDetailsDto", accountJson.toString());
            intent.putExtra("viewType", Attnd.AppViewType.USER_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attnd_notifier_account_selector);

        Intent intent = getIntent();
        action = intent.getAction();
        titleView = findViewById(R.id.titleTxt);
        accountListView = findViewById(R.id.list_view);
        ProgressBar progressBar = findViewById(R.id.loadAccounts);
        headerLayout = findViewById(R.id.headSeciton);
        if ("attendance_reminder_notf_click_flag".equals(action)) {

            // When this extra is missing or empty, loadAccounts is not called.
            String attndAction = getIntent().getStringExtra("attendance_notification_action_key");
            if (attndAction != null && !attndAction.equals("")) {
                Log.i("calrono", "Attendance notifier selector action is - " + attndAction);
                loadAccounts(attndAction);
            }
        } else if ("attendance_pending_action_notf_click_flag".equals(action)) {

            // pendingAccountIds is a static collection on PendingActionsNotifier, read here on the
            // main thread in its iteration order.
            for (String accountId : PendingActionsNotifier.pendingAccountIds) {
                String accountName = getAccountName(accountId);
                accountNames.add(accountName != null ? accountName : "not found");
                accountIds.add(accountId);
            }

            if (accountIds.size() == 0) {
                finish();
            }
            // With one pending account, openAccount starts the day breakup screen before this
            // activity finishes.
            if (accountIds.size() == 1) {
                openAccount(accountIds.get(0));
                finish();
            } else {
                ArrayAdapter adapter = new ArrayAdapter(this, R.layout.attnd_account_selector_list_item, android.R.id.text1, accountNames);
                accountListView.setAdapter(adapter);

                accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // accountIds and accountNames were filled in the same loop, so a position
                        // indexes both.
                        String accountId = accountIds.get(position);
                        openAccount(accountId);
                    }
                });
            }
        }
    }
}
