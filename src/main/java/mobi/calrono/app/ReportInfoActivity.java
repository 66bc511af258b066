/*
 * Shows one report's details and its member list, and lets the user add members through a picker.
 * onCreate binds the views, fills the header from the "data" intent extra, then fetches members;
 * loadMembers needs report and appId, which loadReportDetails sets, so that order matters. A tap
 * on the add section opens InviteSelectionActivity, and its result is stored in selectedMembers.
 * Those members are appended to the adapter at once and then sent by addMembersToReport. If that
 * send fails, loadMembers reloads the list from the server, which drops the rows appended locally.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.InviteSelectionActivity;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportInfoActivity extends Activity {
    /**
     * Request code for the member picker, matched in onActivityResult.
     */
    static int inviteRequestCode = 1;
    ImageView backButton;
    TextView reportNameText;
    TextView reportIdText;
    TextView addressText;
    TextView createdOnText;
    LinearLayout createdAtSection;
    LinearLayout locationSection;
    RelativeLayout addMemberSection;
    JSONObject report;
    ProgressBar loader;
    ListView memberList;
    ReportUserAdapter membersAdapter;
    String appId;
    String reportId;
    int appVersion;
    /**
     * Members chosen in the last picker result. addMembersToReport reads them through
     * getSelectedMemberIds, so this field must be set before that call.
     */
    JSONArray selectedMembers;
    TextView memberCountText;

    private void bindViews() {
        memberList = (ListView) findViewById(R.id.list);
        reportIdText = (TextView) findViewById(R.id.rptId);
        reportNameText = (TextView) findViewById(R.id.rptName);
        createdOnText = (TextView) findViewById(R.id.createdOn);
        TextView createdAtText = (TextView) findViewById(R.id.createdAt);
        TextView appNameText = (TextView) findViewById(R.id.appName);
        addressText = (TextView) findViewById(R.id.address);
        memberCountText = (TextView) findViewById(R.id.memberCount);
        createdAtSection = (LinearLayout) findViewById(R.id.createdAtSection);
        locationSection = (LinearLayout) findViewById(R.id.locationSection);
        addMemberSection = (RelativeLayout) findViewById(R.id.addMemberSection);
        loader = (ProgressBar) findViewById(R.id.loader);
        backButton = (ImageView) findViewById(R.id.back_button);
    }

    /**
     * Clears the list by giving it a fresh empty adapter. It then posts the appId, the report's
     * "_id", the account and the user as JSON in the single multipart field "bulkData". On a reply
     * whose "success" is true, the adapter's rows are replaced with result.members. Every outcome
     * hides the loader.
     */
    private void loadMembers() {
        membersAdapter = new ReportUserAdapter(this,new JSONArray());
        memberList.setAdapter(membersAdapter);
        JSONObject paramsJSON = new JSONObject();
        CalronoHelper.putSafe(paramsJSON, "appId", appId);
        CalronoHelper.putSafe(paramsJSON, "_id", report.optString("_id"));
        CalronoHelper.putSafe(paramsJSON, "accountId", FeedViewUtils.getCurrentAccountId(getApplicationContext()));
        CalronoHelper.putSafe(paramsJSON, "userId", FeedViewUtils.getUserId(getApplicationContext()));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("bulkData", paramsJSON.toString());
        MultipartBody requestBody = bodyBuilder
                .build();
        ApiService apiService = RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class);
        apiService.getReportMembers(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException exception) {
                loader.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Throwable t) {
                loader.setVisibility(View.GONE);

            }

            @Override
            public void onError(String error) {
                loader.setVisibility(View.GONE);

            }

            @Override
            public void onSuccess(final ResponseBody responseBody) {
                loader.setVisibility(View.GONE);
                JSONObject data = null;
                try {
                    String dataString = responseBody.string();

                    data = CalronoHelper.parseJson(dataString);
                } catch (Exception e) {
                    // A read or parse error falls back to an empty object, whose "success" reads
                    // as false, so the list keeps the empty adapter it was given above.
                    data = new JSONObject();

                }
                if (data.optBoolean("success")) {
                    membersAdapter.users = data.optJSONObject("result").optJSONArray("members");
                    membersAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * Sends the "_id" of each picked member with action "add_members". When the call fails or the
     * server does not answer "success" true, the user is told and the list is reloaded.
     */
    private void addMembersToReport() {
        // "record_version" comes from the report as it was parsed when the screen opened; it is
        // not refreshed by later member loads.
        JSONObject paramsJSON = new JSONObject();
        CalronoHelper.putSafe(paramsJSON, "accountId", FeedViewUtils.getCurrentAccountId(getApplicationContext()));
        CalronoHelper.putSafe(paramsJSON, "type", "ios");
        CalronoHelper.putSafe(paramsJSON, "record_version", report.optString("record_version"));
        CalronoHelper.putSafe(paramsJSON, "userId", FeedViewUtils.getUserId(getApplicationContext()));
        CalronoHelper.putSafe(paramsJSON, "reportId", reportId);
        CalronoHelper.putSafe(paramsJSON, "appId", appId);
        CalronoHelper.putSafe(paramsJSON, "action", "add_members");
        // Ids of the picked members, for example ["a","b"] for two picked users with those "_id"
        // values.
        CalronoHelper.putSafe(paramsJSON, "members", getSelectedMemberIds());
        CalronoHelper.putSafe(paramsJSON, "version", appVersion);
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("bulkData", paramsJSON.toString());
        MultipartBody requestBody = bodyBuilder
                .build();
        ApiService apiService = RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class);
        apiService.reportMembers(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException exception) {
                onAddMembersFailed();
            }

            @Override
            public void onFailure(Throwable t) {
                onAddMembersFailed();
            }

            @Override
            public void onError(String error) {
                onAddMembersFailed();
            }

            @Override
            public void onSuccess(final ResponseBody responseBody) {
                // A body that cannot be read or parsed becomes an empty object and counts as a
                // failure. A reply with "success" true does nothing more, because onActivityResult
                // has already appended the rows.
                JSONObject data;
                try {
                    data = CalronoHelper.parseJson(responseBody.string());
                } catch (Exception e) {
                    data = new JSONObject();
                }
                if (data == null || !data.optBoolean("success")) {
                    onAddMembersFailed();
                }
            }
        });
    }

    /**
     * Shows a short toast, then reloads from the server so the list again shows only the members
     * the server returns.
     */
    private void onAddMembersFailed() {
        Toast.makeText(this, "Could not add members", Toast.LENGTH_SHORT).show();
        loadMembers();
    }

    /**
     * Reads the report JSON, appId and appVersion (default 0) from the intent and fills the
     * header. The location section shows only when the report has a "location" key, and the
     * created-at section only when it has "createdAt". The "date" field must match dd-MM-yyyy
     * HH:mm:ss in US locale. A missing date reads as an empty string and fails to parse; on any
     * parse failure the stack trace is printed and the created-on text is left unchanged.
     */
    private void loadReportDetails() {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        report = CalronoHelper.parseJson(getIntent().getStringExtra("data"));
        appId = getIntent().getStringExtra("appId");
        appVersion = getIntent().getIntExtra("appVersion", 0);
        // reportId is the report's internal "_id", not the displayed "repId". Both the picker
        // intent and the add-members request use this value.
        reportId = report.optString("_id");
        reportNameText.setText(report.optString("repName"));
        reportIdText.setText(report.optString("repId"));
        if (report.has("location")) {
            locationSection.setVisibility(View.VISIBLE);
            addressText.setText(report.optJSONObject("location").optString("address"));
        } else {
            locationSection.setVisibility(View.GONE);

        }
        try {
            Date reportDate = null;
            reportDate = format.parse(report.optString("date"));
            createdOnText.setText(DateFormatter.formatOrEmpty(reportDate));

        } catch (ParseException e) {
            e.printStackTrace();
        }


        if (report.has("task")) {

        }
        if (report.has("createdAt")) {
            createdAtSection.setVisibility(View.VISIBLE);
        } else {
            createdAtSection.setVisibility(View.GONE);

        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eport_info);
        // Views must be bound first because loadReportDetails writes into them.
        bindViews();
        loadReportDetails();
        loadMembers();
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                ReportInfoActivity.this.finish();
            }
        });
        addMemberSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker with empty pre-selection lists, so it starts with nobody
                // chosen. Its result returns to onActivityResult under inviteRequestCode.
                Intent intent = new Intent(ReportInfoActivity.this, InviteSelectionActivity.class);
                intent.putExtra("selectedUserId", new JSONArray().toString());
                intent.putExtra("selectedUsers", new JSONArray().toString());
                intent.putExtra("action", "apps");
                intent.putExtra("appId", appId);
                intent.putExtra("reportId", reportId);
                startActivityForResult(intent, inviteRequestCode);
            }
        });

    }


    /**
     * Maps each picked member object to its "_id" string, keeping their order. Returns an empty
     * array when selectedMembers is null or empty.
     */
    public JSONArray getSelectedMemberIds() {
        JSONArray members = new JSONArray();
        if (selectedMembers != null && selectedMembers.length() > 0) {
            for (int i = 0; i < selectedMembers.length(); i++) {
                JSONObject user = selectedMembers.optJSONObject(i);

                members.put(user.optString("_id"));
            }
        }
        return members;

    }

    /**
     * Writes the count as plain digits, for example 3 shows as "3".
     */
    public void showMemberCount(final int count) {
        memberCountText.setText("" + count);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of exactly 1 is accepted; Activity.RESULT_OK is -1 and does not pass
        // this check. The "data" extra must hold a JSON array of member objects.
        if (requestCode == inviteRequestCode && resultCode == 1) {
            selectedMembers = CalronoHelper.parseJsonArray(data.getStringExtra("data"));

            if (selectedMembers != null && selectedMembers.length() > 0) {
                for (int i = 0; i < selectedMembers.length(); i++) {
                    JSONObject user = selectedMembers.optJSONObject(i);
                    // Picked members are appended before the server call so they appear at once. A
                    // null or empty pick sends nothing.
                    membersAdapter.users.put(user);
                }
                membersAdapter.notifyDataSetChanged();
                addMembersToReport();
            }
        }
    }
}
