/*
 * Searches an app's reports on the server and lists them, with debounced typing, QR scanning,
 * pull-to-refresh and paging as the list scrolls to its end. onCreate binds views, reads extras
 * and applies the theme, then loads the app's search config on a background thread. The adapter,
 * text watcher and other listeners are installed only in onPostExecute, so no search can run
 * before resultsAdapter exists. Every search goes through loadReports, which posts one "bulkData"
 * form field and either replaces or extends the adapter's results. The listeners and loadReports
 * share the flags qrSearchPending, loadingMore, reachedEnd and scrollState, which steer what the
 * next request sends and whether it starts at all.
 */
package mobi.calrono.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;

import mobi.calrono.app.base.RepositoryProvider;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.QRCodeScannerActivity;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSearchActivity extends BaseActivity implements RepositoryProvider {
    /**
     * Request codes for the QR scanner and the report detail screen; onActivityResult uses them to
     * tell the two results apart.
     */
    private static  int qrScanRequestCode=1;
    private static  int appFieldRequestCode=2;

    /**
     * Filled by the background task in onCreate and null until then; getRepository returns it as
     * it stands.
     */
    private StageRecord searchConfig;
    private JSONObject filters;

    EditText searchInput;
    ImageView emptyImage;
    ImageView backButton;
    ImageView qrScannerButton;
    ListView searchList;
    TextView infoText;
    TextView addInfoText;
    ProgressBar progressBar;
    ImageView closeButton;
    SwipeRefreshLayout swipeLayout;
    RelativeLayout titleBar;
    /**
     * Set when a scanned code is put into the search box. The next loadReports sends "qr" true
     * once and then clears it.
     */
    boolean qrSearchPending;
    ReportSearchAdapter resultsAdapter;
    public LinearLayout emptyListLayout;
    String appId;
    /**
     * Created along with the activity, so it posts to the main thread; the debounced search runs
     * there.
     */
    Handler handler = new Handler();
    AppDatabase reportRepository;
    /**
     * loadingMore blocks overlapping page loads, and reachedEnd stops paging after an empty page.
     * scrollState holds the list's last scroll state, where 0 means idle.
     */
    boolean loadingMore = false;
    protected boolean reachedEnd = false;
    int scrollState;

    /**
     * Reads the appId and the optional "filters" JSON that every search request carries.
     */
    private void readIntentExtras() {
        appId = getIntent().getStringExtra("appId");
        filters = CalronoHelper.parseJson(getIntent().getStringExtra("filters"));
        String linkedPage = getIntent().getStringExtra("linked_page");
        JSONObject userDetails = CalronoHelper.parseJson(getIntent().getStringExtra("userDetails"));
    }

    private void bindViews() {
        emptyListLayout = (LinearLayout) findViewById(R.id.empty_list_layout);
        emptyImage = (ImageView) findViewById(R.id.emptyImage);
        qrScannerButton = (ImageView) findViewById(R.id.qrScanner);
        infoText = (TextView) findViewById(R.id.info);
        addInfoText = (TextView) findViewById(R.id.addInfo);
        searchList = (ListView) findViewById(R.id.searchList);
        ImageView searchImageView = (ImageView) findViewById(R.id.ivSearch);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        backButton = (ImageView) findViewById(R.id.ivBackButton);
        searchInput = (EditText) findViewById(R.id.search);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        titleBar = (RelativeLayout) findViewById(R.id.titleBar);
    }

    /**
     * Shows the initial hint text with no image; showNoResults shows the texts for a search that
     * found nothing.
     */
    private void showSearchHint() {
        emptyImage.setVisibility(View.GONE);
        infoText.setText(R.string.search_info);
        addInfoText.setText("");
    }

    private void setListeners() {

        // Clearing the text fires the watcher with empty text. That starts no new search, so the
        // current results stay on screen.
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                searchInput.setText("");
                closeButton.setVisibility(View.INVISIBLE);
            }
        });
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                ReportSearchActivity.this.finish();
            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReports(false);
            }
        });
        // Opens the detail screen for the tapped row. If that screen returns "reportUpdated" true,
        // onActivityResult reruns the search.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                Intent intent = new Intent(mobi.calrono.app.ReportSearchActivity.this, AppFieldDisplyActivity.class);

                // The selected report is handed over through the object stash, keyed by this UUID.
                UUID workingCopyUUID = UUID.randomUUID();
                intent.putExtra("workingCopyUUID", workingCopyUUID.toString());
                // The row is turned into text and parsed again before it is stashed. The detail
                // screen finds it by the UUID string passed as "workingCopyUUID".
                JSONObject reportData =
                        CalronoHelper.parseJson( resultsAdapter.results.optJSONObject(position).toString());
                ObjectStash.put(workingCopyUUID.toString(), reportData);

                intent.putExtra("search",true);
                intent.putExtra("appId", appId);
                intent.putExtra("app_name", getIntent().getStringExtra("app_name"));
                startActivityForResult(intent, appFieldRequestCode);

            }
        });
        qrScannerButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                startQrScanner();

            }
        });

        searchList.setOnScrollListener(createScrollListener());
    }

    /**
     * Without camera permission this only asks for it, with request code 121. The scanner opens
     * only if permission is already granted when the button is tapped.
     */
    private void startQrScanner() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 121);
        } else {
            Intent intent = new Intent(this, QRCodeScannerActivity.class);
            startActivityForResult(intent, qrScanRequestCode);
        }
    }


    // Debounces typing: a search starts 400 ms after the last change once more than two characters are entered.
    private TextWatcher searchTextWatcher = new TextWatcher() {
        private Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    loadReports(false);
                } catch (Exception e) {
                    Log.e("IOException", e.getMessage());
                }
            }
        };

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.v("test", i + "  " + i1 + "  " + i2);
        }

        // Each change to more than two trimmed characters drops every pending handler message and
        // posts the search again. Typing "abcd" quickly therefore runs one search, 400 ms after
        // the "d". Shorter text cancels nothing: deleting "abc" down to "ab" within 400 ms still
        // runs the queued search, which reads the box when it runs and sends "ab".
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence != null) {
                if (charSequence.toString().trim().length() > 2) {

                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(searchRunnable, 400);
                }
                // The clear button shows whenever the trimmed text is non-empty, even below the
                // three-character search threshold.
                if (charSequence.toString().trim().length() > 0)
                    closeButton.setVisibility(View.VISIBLE);
                else
                    closeButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

    };

    @Override
    public StageRecord getRepository() {
        return searchConfig;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Colours the status bar, title bar, divider lines, icons and search box text from
     * DefaultTheme2.
     */
    public void applyTheme() {
        DefaultTheme2 theme = new DefaultTheme2(getApplicationContext());
        applyStatusBarStyle(theme.statusBarColor);
        titleBar.setBackgroundColor(theme.titleBarColor);
        findViewById(R.id.searchParentLayout).setBackgroundColor(theme.titleBarColor);

        findViewById(R.id.line1).setBackgroundColor(theme.rippleColor);
        findViewById(R.id.line2).setBackgroundColor(theme.rippleColor);
        findViewById(R.id.line3).setBackgroundColor(theme.rippleColor);

        ((ImageView) findViewById(R.id.ivClose)).setColorFilter(theme.rippleColor);
        ((ImageView) findViewById(R.id.ivSearch)).setColorFilter(theme.rippleColor);
        backButton.setColorFilter(theme.iconColor);


        searchInput.setHintTextColor(theme.rippleColor);
        searchInput.setTextColor(theme.hintColor);
        // The cursor drawable can only be set through the hidden TextView field on older platforms.
        try {
            Field f;

            // Any failure here, such as the field not existing, is swallowed and the default
            // cursor stays.
            f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchInput, theme.cursorDrawableRes);


        } catch (Exception ignored) {
        }

    }

    /**
     * Starts the next page load when the last row is visible and the user has scrolled the list.
     */
    public AbsListView.OnScrollListener createScrollListener() {

        return new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The last row is visible when the first visible index plus the visible count
                // reaches the total, for example 10 + 5 == 15.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // The non-idle check keeps onScroll calls made during layout from starting a
                    // load. An empty list, for example, gives 0 + 0 == 0 before any scrolling.
                    if (loadingMore == false && !reachedEnd && scrollState != 0) {
                        // Set before the call, so no second page load starts while this one
                        // runs.
                        loadingMore = true;
                        loadReports(true);
                    }
                }


            }

            @Override
            public void onScrollStateChanged(AbsListView view, int s) {
                scrollState = s;

            }
        };
    }

    /**
     * Builds the request from the current search box text, account, user, optional filters and
     * appId, always with "groupByStages" 1, and shows the progress bar until a callback arrives. A
     * page load also sends the "sequence" of the last row held, so results must not be empty when
     * loadOnScroll is true.
     */
    public void loadReports(final boolean loadOnScroll) {
        final JSONObject bulkDataJSON = new JSONObject();
        // The QR flag goes into this request only and is cleared at once, so later typed searches
        // are sent as plain searches.
        if (qrSearchPending) {
            CalronoHelper.putSafe(bulkDataJSON, "qr", qrSearchPending);
            qrSearchPending = false;
        }
        CalronoHelper.putSafe(bulkDataJSON, "accountId", FeedViewUtils.getCurrentAccountId(getApplicationContext()));
        CalronoHelper.putSafe(bulkDataJSON, "userId", FeedViewUtils.getUserId(getApplicationContext()));
        if (filters != null)
            CalronoHelper.putSafe(bulkDataJSON, "filters", filters);
        CalronoHelper.putSafe(bulkDataJSON, "appId", appId);
        CalronoHelper.putSafe(bulkDataJSON, "search_key", searchInput.getText().toString().trim());
        if (loadOnScroll) {
            CalronoHelper.putSafe(bulkDataJSON, "sequence", this.resultsAdapter.results.optJSONObject(this.resultsAdapter.results.length() - 1).optString("sequence"));
        }
        CalronoHelper.putSafe(bulkDataJSON, "groupByStages", 1);
        progressBar.setVisibility(View.VISIBLE);
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("bulkData", bulkDataJSON.toString());
        MultipartBody requestBody = bodyBuilder
                .build();
        ApiService apiService = RetrofitFactory.createRetrofit(this).create(ApiService.class);
        apiService.getAppData(requestBody).enqueue(new Callback<ResponseBody>() {
            // Every outcome stops the refresh spinner, hides the progress bar and clears
            // loadingMore, so a later scroll can load another page.
            @Override
            public void onNetworkError(IOException exception) {
                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                loadingMore = false;
            }

            @Override
            public void onFailure(Throwable t) {
                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                loadingMore = false;
            }

            @Override
            public void onError(String error) {
                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                loadingMore = false;
            }

            @Override
            public void onSuccess(final ResponseBody responseBody) {
                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                loadingMore = false;
                JSONObject data = null;
                try {
                    String dataString = responseBody.string();

                    data = CalronoHelper.parseJson(dataString);
                } catch (Exception e) {
                    data = new JSONObject();

                }
                // A body that cannot be read or parsed becomes an empty object whose "success" is
                // false, so the list is left as it was.
                if (data.optBoolean("success")) {
                    final JSONArray reports = data.optJSONObject("result").optJSONArray("reports");
                    // Rows pass through reportRepository.processReports with the appId and account
                    // before they are shown.
                    JSONArray processedReports =
                            reportRepository.processReports(reports, appId, FeedViewUtils.getCurrentAccountId(getApplicationContext()),
                                    true);
                    // The server's "loadOnScroll" flag in the reply decides between append and
                    // replace, not this call's loadOnScroll argument. A replace also hands the
                    // adapter the reply's "search_key" and clears reachedEnd.
                    if (data.optJSONObject("result").optBoolean("loadOnScroll")) {
                        if (processedReports != null)
                            for (int i = 0; i < processedReports.length(); i++) {
                                resultsAdapter.results.put(processedReports.optJSONObject(i));
                            }

                    } else {
                        resultsAdapter.setQuery(data.optJSONObject("result").optString("search_key"));
                        resultsAdapter.results = processedReports;
                        reachedEnd = false;
                    }

                    resultsAdapter.notifyDataSetChanged();

                    // The raw page from the server is checked, not the processed one. A fresh
                    // search clears reachedEnd; after one empty page no further scroll loads
                    // start until then.
                    if (reports.length() == 0) {
                        reachedEnd = true;

                    }
                }


            }

        });


    }

    /**
     * Shows the search image and the not-found texts in place of the hint.
     */
    public void showNoResults() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyImage.setImageResource(R.drawable.search_vector);
        infoText.setText(R.string.result_not_found);
        addInfoText.setText(R.string.empty_search_report);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 17 that carries data refreshes the search. The refresh is
        // queued on the main thread through the swipe layout, which shows its spinner while the
        // load runs.
        if (requestCode == 17 && data != null) {

            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                    loadReports(false);
                }
            });


        } else if (requestCode == this.qrScanRequestCode) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final String code = data.getStringExtra("qrCode");
                    if (code != null) {
                        // Setting the text fires the watcher, which schedules the search. If the
                        // code is two or fewer trimmed characters, no search starts and the flag
                        // waits for the next one.
                        qrSearchPending = true;
                        searchInput.setText(code);
                        // Puts the cursor after the inserted code.
                        searchInput.setSelection(code.length());



                    }

                }

            }
        }
        else if (requestCode == this.appFieldRequestCode && resultCode == RESULT_OK) {
            if (data!=null){
                final boolean updated = data.getBooleanExtra("reportUpdated", false);
               if (updated){
                    // An updated report clears the list at once, then the search reruns with the
                    // text still in the box.
                    resultsAdapter.results=new JSONArray();
                   resultsAdapter.notifyDataSetChanged();
                   loadReports(false);
               }

            }




        }


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_search);
        bindViews();
        readIntentExtras();
        applyTheme();
        // Database handle that loadReports uses to process each page of reports before display.
        this.reportRepository = AppDatabase.getInstance(getApplicationContext());
        // findApp runs off the main thread; onPostExecute then runs on the main thread, where it
        // is safe to touch views.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                OfflineSyncManager offlineSyncManager = new OfflineSyncManager(getApplicationContext());
                searchConfig = offlineSyncManager.findApp(appId, getAccountId());
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                resultsAdapter = new ReportSearchAdapter(ReportSearchActivity.this);

                ReportSearchActivity.this.searchList.setAdapter(resultsAdapter);
                showSearchHint();
                searchInput.setCursorVisible(true);
                searchInput.setHint("Search");
                searchInput.addTextChangedListener(searchTextWatcher);
                setListeners();
                // The QR button shows only when the app config's data has "qr_search" set to true.
                if (searchConfig.getData().optBoolean("qr_search")){
                    qrScannerButton.setVisibility(View.VISIBLE);

                }
                else {
                    qrScannerButton.setVisibility(View.GONE);

                }



            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }


}
