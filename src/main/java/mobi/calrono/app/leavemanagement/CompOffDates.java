/*
 * Lets the user pick compensatory-off dates for one leave type and returns them as JSON. On create
 * it parses the leave type and earlier selected dates from intent extras, seeds
 * CompOffDatesAdapter with them, then posts the type's id to the server and appends the returned
 * dates when the response reports success. When the type allows custom dates, a section opens
 * DateMultiselectActivity, whose returned dates are added as selected. Done returns the selected
 * items with RESULT_OK and closing returns RESULT_CANCELED; the pending request is cancelled on
 * destroy.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreenTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompOffDates extends BaseActivity {

    CompOffDatesAdapter adapter;
    JSONObject leaveType;
    JSONArray selectedDates;
    Toolbar toolbar;
    ListView compOffList;
    /**
     * Identifies the date-picker result in onActivityResult.
     */
    int requestCode = 1;
    ProgressBar progressBar;
    RelativeLayout selectDatesLayout, selectDatesSection;
    GreenTheme toolbarHelper;
    private MyCall<okhttp3.ResponseBody> pendingCall;

    View.OnClickListener pickDatesListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent= new Intent(getApplicationContext(), DateMultiselectActivity.class);
            // Sends the adapter's current selection as a JSON string so the picker can start from
            // it.
            intent.putExtra("dates",adapter.selectedDates.toString());
            startActivityForResult(intent, requestCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comp_off_dates);
        // Views and the adapter must exist before the intent data is loaded into them, and
        // readIntentExtras must run before the later steps that read leaveType.
        initViews();
        initToolbarHelper();
        readIntentExtras();
        refreshAdapter(selectedDates, false);
        submitBulkData();
        updateCustomDateVisibility();
    }

    /**
     * Puts the given dates into the adapter as selected dates, selected items and the list rows,
     * then redraws; shouldOverrideData is not read.
     */
    private void refreshAdapter(JSONArray selectedDates, boolean shouldOverrideData) {
        adapter.addSelectedDates(selectedDates);
        adapter.addSelectedItems(selectedDates);
        adapter.setDates(selectedDates);
        adapter.notifyDataSetChanged();
    }

    private void readIntentExtras() {
        leaveType = CalronoHelper.parseJson(getIntent().getStringExtra("leave_type"));
        selectedDates= CalronoHelper.parseJsonArray(getIntent().getStringExtra("selectedDate"));
    }

    private void initViews() {
        compOffList = findViewById(R.id.compOffDatesList);
        toolbar = findViewById(R.id.tool_bar);
        progressBar = findViewById(R.id.progress);
        selectDatesSection = findViewById(R.id.select_dates_sec);
        toolbar.setTitle(getString(R.string.selected_dates));
        toolbar.setNavigationIcon(R.drawable.close_search_new);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(closeListener);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.pure_white));

        // Refers to the same view as selectDatesSection; tapping it opens the multi-date picker.
        selectDatesLayout = findViewById(R.id.select_dates_sec);
        selectDatesLayout.setOnClickListener(pickDatesListener);

        adapter = new CompOffDatesAdapter(getApplicationContext());
        compOffList.setAdapter(adapter);
    }

    @Override
    public String getScreenName() {
        return AppConstants.LeaveConstants.leaveModule;
    }

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private void updateCustomDateVisibility() {
        // A missing "custom_date_allowed" key reads as false and hides the section.
        if (leaveType.optBoolean("custom_date_allowed")) selectDatesSection.setVisibility(View.VISIBLE);
        else selectDatesSection.setVisibility(View.GONE);

    }

    public void initToolbarHelper() {
        toolbarHelper = new GreenTheme(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, toolbarHelper);
        applyStatusBarStyle(toolbarHelper.getSurfaceColor());
    }

    public void submitBulkData() {
        JSONObject bulkData = new JSONObject();
        // The request is a multipart form with one part "bulkData" holding {"leaveId": ...}; a
        // type without "_id" sends "".
        CalronoHelper.putSafe(bulkData, "leaveId", leaveType.optString("_id"));
        okhttp3.MultipartBody.Builder bodyBuilder = new okhttp3.MultipartBody.Builder();
        bodyBuilder.setType(okhttp3.MultipartBody.FORM);
        bodyBuilder.addFormDataPart("bulkData", bulkData.toString());
        okhttp3.MultipartBody requestBody = bodyBuilder.build();

        LeaveApi api = RetrofitFactory.createRetrofit(getApplicationContext()).create(LeaveApi.class);
        // Kept in a field so onDestroy can cancel it.
        pendingCall = api.getCompensatoryDates(requestBody);

        pendingCall.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                // Every outcome hides the progress bar and rechecks the section's visibility; only
                // onError also shows a toast.
                progressBar.setVisibility(View.GONE);
                updateCustomDateVisibility();
            }

            @Override
            public void onFailure(Throwable t) {
                progressBar.setVisibility(View.GONE);
                updateCustomDateVisibility();
            }

            @Override
            public void onError(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                updateCustomDateVisibility();
                Toast.makeText(CompOffDates.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(okhttp3.ResponseBody responseBody) {

                JSONObject response;
                try {
                    // The body is read once; an IOException yields an empty object, whose
                    // "success" is false, so nothing is appended.
                    response = CalronoHelper.parseJson(responseBody.string());
                } catch (IOException e) {
                    e.printStackTrace();
                    response = new JSONObject();
                }
                if (response.optBoolean("success")) {
                    // Server dates are appended after the dates seeded from the intent.
                    adapter.appendDates(response.optJSONArray("result"));
                }
                progressBar.setVisibility(View.GONE);
                updateCustomDateVisibility();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles its own request code, an OK result and non-null data.
        if (resultCode == RESULT_OK && data != null && requestCode == this.requestCode) {
            Bundle extras = data.getExtras();
            JSONArray selectedDates = CalronoHelper.parseJsonArray(extras.getString("dates"));
            // An empty or unparsable list leaves the adapter unchanged.
            if (selectedDates != null && selectedDates.length() > 0) {
                adapter.addSelectedDates(selectedDates);
                adapter.addSelectedItems(selectedDates);
                adapter.appendDates(selectedDates);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.filter_page_menu, menu);

        MenuItem item = menu.findItem(R.id.action_done);
        item.setVisible(true);
        getContentHelper().setStyledTitle(getString(R.string.selected_dates));
        View view = menu.findItem(R.id.action_done).getActionView();
        // Without an action view, no done handler is attached here.
        if (view != null) {
            TextView textView = (TextView) view;
            textView.setText(getString(R.string.done).toUpperCase());
            textView.setTextColor(toolbarHelper.getAccentColor());
            textView.setTypeface(toolbarHelper.themeCache.getRegularFont());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray selectedItems = adapter.getSelectedItems();
                    // At least one selected item is required; otherwise a toast is shown and the
                    // screen stays open.
                    if(selectedItems!=null && selectedItems.length()>0){
                        Intent returnIntent = new Intent();
                        // The caller reads the selection as a JSON array string under "dates", the
                        // same key the picker result uses.
                        returnIntent.putExtra("dates", adapter.getSelectedItems().toString());
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.select_date),Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.close_search_new));

        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets an explicit cancelled result before finishing.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(pendingCall!=null){
            // Cancels the compensatory-dates request made in onCreate, if one was made.
            pendingCall.cancel();
        }
    }
}
