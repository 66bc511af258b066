/*
 * Searches reports stored on the device for one app and shows them in a paged list. onCreate binds
 * and themes the views, then loads the app record and its offline dropdown data on a background
 * thread. Only after that does it create the adapter and attach the text watcher and click
 * listeners. Typing schedules a debounced fresh search, and scrolling to the bottom appends the
 * next page using the last item's id as a cursor; both go through loadResults, whose callback
 * updates the adapter and the reachedEnd and loadingMore flags that the scroll listener also
 * reads. Tapping a row opens the report in another screen, and if that screen reports an update
 * the list reloads from the first page.
 */
package mobi.calrono.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.UUID;

import mobi.calrono.app.base.RepositoryProvider;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.QRCodeScannerActivity;
import mobi.calrono.appsv2.ReportListAdapter2;
import mobi.calrono.appsv2.reportloader.DataSource;
import mobi.calrono.appsv2.reportloader.LoadCallback;
import mobi.calrono.appsv2.reportloader.LocalDataSource;
import mobi.calrono.appsv2.reportloader.ResultNotifier;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineReportSearchActivity extends BaseActivity implements RepositoryProvider {
    /**
     * Local data source created in onCreate; its offset is reset before every fresh search so that
     * paging starts again from the first page.
     */
    DataSource searchRequest;
    /**
     * Offline dropdown data for the app, loaded on the background thread in onCreate and passed to
     * every fetch.
     */
    JSONObject appData;
    AppDatabase appDatabase;
    /**
     * App record found through OfflineSyncManager; it stays null until the background load in
     * onCreate finishes, so getRepository also returns null before then.
     */
    private StageRecord report;

    public LinearLayout emptyListLayout;
    ImageView emptyImage;
    ImageView qrScanButton;
    ListView resultsList;
    TextView infoText, addInfoText;
    String appId;
    ReportListAdapter2 resultsAdapter;
    EditText searchInput;
    ImageView backButton, clearButton;
    RelativeLayout titleBar;
    /**
     * Set when a load returns no rows; it stops further scroll-triggered loads until a fresh
     * search or a reload clears it.
     */
    boolean reachedEnd;
    /**
     * Last scroll state reported by the list; 0 is AbsListView's idle state, and more rows are
     * only loaded while the list is not idle.
     */
    int scrollState;
    /**
     * Created on the main thread, so the debounced search runnable also runs there and may touch
     * views.
     */
    Handler handler = new Handler();

    /**
     * True while a fetch is outstanding; it blocks overlapping scroll loads and is cleared by
     * onFailed or onRefreshed.
     */
    boolean loadingMore = false;
    protected boolean searchBusy = false;
    /**
     * Request codes that onActivityResult uses to tell a QR scan result from a result of the
     * report screen.
     */
    private static int REQUEST_QR_SCAN = 1,REQUEST_REPORT_EDIT = 2;

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.v("test",start+"  "+count+"  "+after);

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s!=null){
                if(s.toString().trim().length() > 2){
                    // Debounce: each qualifying keystroke cancels the pending search and reposts
                    // it. Typing "abc" then "abcd" quickly runs one search, 400 ms after the "d".
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(searchRunnable,400);
                }
                // The clear button shows for any non-blank text, even when the text is too short
                // to trigger a search.
                if(s.toString().trim().length() > 0){
                    clearButton.setVisibility(View.VISIBLE);
                }else{
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        }

        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    // A fresh search must clear the end flag and the source offset, or it would
                    // continue from the previous query's last page.
                    reachedEnd = false;
                    if(searchRequest != null) {
                      searchRequest.resetOffset();
                    }
                    loadResults(false);
                }catch (Exception e){
                    Log.e("IOException",e.getMessage());
                }

            }
        };

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * appId is used in onCreate to find the app record and is forwarded when a row is opened.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        appId = intent.getStringExtra("appId");
        CalronoHelper.parseJson(intent.getStringExtra("filters"));
        intent.getStringExtra("linked_page");
        CalronoHelper.parseJson(intent.getStringExtra("userDetails"));

    }

    /**
     * Returns the _id of the last loaded report as the paging cursor, or null when nothing is
     * loaded yet.
     */
    private String lastItemId() {
        String before = null;

        if(resultsAdapter != null && resultsAdapter.reports != null && resultsAdapter.reports.length() > 0) {
            before = resultsAdapter.reports.optJSONObject(resultsAdapter.reports.length() - 1).optString("_id");
        }

        return before;
    }

    private void bindViews() {
        emptyListLayout = findViewById(R.id.empty_list_layout);
        emptyImage = findViewById(R.id.emptyImage);
        qrScanButton = findViewById(R.id.qrScanner);
        infoText = findViewById(R.id.info);
        addInfoText = findViewById(R.id.addInfo);


        resultsList = findViewById(R.id.searchList);
        searchInput = (EditText) findViewById(R.id.search);
        ImageView searchIcon = (ImageView) findViewById(R.id.ivSearch);
        clearButton = (ImageView) findViewById(R.id.ivClose);
        backButton = (ImageView) findViewById(R.id.ivBackButton);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        titleBar = (RelativeLayout) findViewById(R.id.titleBar);
        // Focus goes to the search field so the user can type at once.
        searchInput.requestFocus();
    }

    /**
     * Prompt shown when the field is blank: the text is set and the image is hidden, unlike
     * showNoResults, which shows the search image.
     */
    private void showEmptyState() {
        emptyListLayout.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.GONE);

        infoText.setText(R.string.search_info);
        addInfoText.setText("");
    }


    private void setListeners() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                clearButton.setVisibility(View.INVISIBLE);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        qrScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivityForResult(new Intent(OfflineReportSearchActivity.this, QRCodeScannerActivity.class), REQUEST_QR_SCAN);
            }
        });




        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OfflineReportSearchActivity.this, AppFieldDisplyActivity.class);
                // The tapped report is serialized, parsed again and stored in ObjectStash under a
                // random UUID. Only that key travels in the intent as workingCopyUUID.
                UUID reportId = UUID.randomUUID();

                intent.putExtra("workingCopyUUID", reportId.toString());
                ObjectStash.put(reportId.toString(),CalronoHelper.parseJson(resultsAdapter.reports.optJSONObject(position).toString()));

                intent.putExtra("search", true);
                intent.putExtra("appId", appId);
                intent.putExtra("app_name", getIntent().getStringExtra("app_name"));
                // Started for a result so that onActivityResult can reload the list when the
                // report was updated.
                OfflineReportSearchActivity.this.startActivityForResult(intent, REQUEST_REPORT_EDIT);
            }
        });

        resultsList.setOnScrollListener(createScrollListener());


    }

    @Override
    public StageRecord getRepository() {
        return report;
    }

    /**
     * Relies on bindViews having run, because it styles titleBar, backButton and searchInput.
     */
    public void applyTheme() {

        DefaultTheme2 theme = new DefaultTheme2(getApplicationContext());

        applyStatusBarStyle(theme.surfaceColor);

        titleBar.setBackgroundColor(theme.backgroundColor);
        findViewById(R.id.searchParentLayout).setBackgroundColor(theme.backgroundColor);

        findViewById(R.id.line1).setBackgroundColor(theme.rippleColor);
        findViewById(R.id.line2).setBackgroundColor(theme.rippleColor);
        findViewById(R.id.line3).setBackgroundColor(theme.rippleColor);

        ((ImageView)findViewById(R.id.ivClose)).setColorFilter(theme.rippleColor);
        ((ImageView)findViewById(R.id.ivSearch)).setColorFilter(theme.rippleColor);

        backButton.setColorFilter(theme.secondaryTextColor);
        searchInput.setHintTextColor(theme.rippleColor);
        searchInput.setTextColor(theme.hintColor);

        try {
            // The cursor drawable is set through a private TextView field. Any exception, such as
            // the field not being found, is swallowed so the rest of the theme still applies.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchInput, theme.cursorDrawable); //sets the cursor drawable resource through reflection
        }catch (Exception ex){ }

    }



    public AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the last row is visible, e.g. first 10 plus 5 visible
                // equals a total of 15. This only happens while the user is scrolling and no load
                // or end state blocks it.
                if (firstVisibleItem + visibleItemCount == totalItemCount
                        && !reachedEnd && !loadingMore && !searchBusy && scrollState != 0) {
                    loadingMore = true;
                    loadResults(true);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                OfflineReportSearchActivity.this.scrollState = scrollState;
            }
        };
    }

    public void loadResults(boolean append) {

        // Set for fresh searches too, so scroll loads wait while any fetch is running.
        loadingMore = true;
        // Only the app data, the search text and, when appending, the last item's id as cursor are
        // passed; the other arguments are null.
        searchRequest.fetch(
                appData,
                null,
                searchInput.getText().toString(),
                null,
                null,
                null,
                append ? lastItemId() : null,
                new LoadCallback() {
            @Override
            public void onLoaded(JSONArray reports, boolean refresh) {
                ResultNotifier.dispatch(this, reports, refresh);
            }

            @Override
            public void onFailed() {
                loadingMore = false;
            }

            @Override
            public void onRefreshed(JSONArray reports) {
                // Appending adds each new report to the existing array in order; a fresh search
                // replaces the array outright.
                if (append) {
                    if (reports != null) {
                        for (int i = 0; i < reports.length(); i++) {
                            resultsAdapter.reports.put(reports.optJSONObject(i));

                        }
                    }
                } else {
                    resultsAdapter.reports = reports;
                }

                resultsAdapter.notifyDataSetChanged();
                loadingMore = false;

                // An empty or null page marks the end, so later scrolls stop fetching.
                if (reports == null || reports.length() == 0) {
                    reachedEnd = true;
                }

                // The empty view depends on the query: with no rows and text "xyz" showNoResults
                // runs; with no rows and blank text the prompt returns; otherwise the empty view
                // is hidden.
                if ((resultsAdapter.reports == null || resultsAdapter.reports.length() == 0) && !searchInput.getText().toString().trim().equals("")) {
                    showNoResults();
                } else if ((resultsAdapter.reports == null || resultsAdapter.reports.length() == 0) && searchInput.getText().toString().trim().equals("")) {
                    showEmptyState();
                }else {
                    emptyListLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public void showNoResults() {
        emptyListLayout.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.VISIBLE);
        emptyImage.setImageResource(R.drawable.search_vector);

        infoText.setText(R.string.result_not_found);
        addInfoText.setText(R.string.empty_search_report);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan with a non-null "qrCode" extra changes the search field.
        if (requestCode == REQUEST_QR_SCAN && resultCode == RESULT_OK){
            if(data!=null){
                String qr = data.getStringExtra("qrCode");
                if(qr != null) {
                    // setText fires the text watcher, so a code longer than two characters starts
                    // a debounced search; the selection moves the cursor to the end.
                    searchInput.setText(qr);
                    searchInput.setSelection(qr.length());
                }
            }
        }else if (requestCode == REQUEST_REPORT_EDIT && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("reportUpdated", false)) {
                // The list is emptied and the paging state reset before reloading, so the updated
                // report is fetched again from the first page.
                resultsAdapter.reports = new JSONArray();
                resultsAdapter.notifyDataSetChanged();
                reachedEnd = false;
                searchRequest.resetOffset();
                loadResults(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_report_search);
        // Views must be bound before applyTheme and before the background task's onPostExecute use
        // them.
        bindViews();
        readIntentExtras();
        applyTheme();

        appDatabase = AppDatabase.getInstance(getApplicationContext());
        //Init the new request
        searchRequest = new LocalDataSource(getApplicationContext(), getAccountId());

        // The app record and dropdown data are read off the main thread; the adapter and listeners
        // are only set up in onPostExecute, so no search can run before resultsAdapter and appData
        // exist.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                //Read the app
                report = (new OfflineSyncManager(getApplicationContext())).findApp(appId, getAccountId());
                // Dropdown data is looked up by the app record's _id and the account id.
                appData = appDatabase.getOfflineDropdown(report.getData().optString("_id"), getAccountId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Built on the main thread from the loaded record's data together with the user
                // and account ids.
                resultsAdapter = new ReportListAdapter2(getApplicationContext(), report.getData(), getUserId(), getAccountId());
                resultsList.setAdapter(resultsAdapter);
                showEmptyState();
                searchInput.setCursorVisible(true);
                searchInput.setHint("Search");
                // The watcher is attached only now, so the hint and setup above trigger no search.
                searchInput.addTextChangedListener(searchWatcher);

                setListeners();

                // optBoolean gives false when "qr_search" is missing, which hides the scan button.
                if (report.getData().optBoolean("qr_search")) {
                    qrScanButton.setVisibility(View.VISIBLE);
                } else {
                    qrScanButton.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
