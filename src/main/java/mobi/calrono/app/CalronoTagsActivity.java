/*
 * Lets the user search tags of one type, create or delete tags, and return a selection to the
 * caller. Search text is debounced for 400 ms, then written into the shared ChannelRef query, and
 * SearchViewModel is asked to load. Its resultsLiveData feeds the adapter, and its queryLiveData
 * state switches between the loader and the list. The adapter is created only after a background
 * metadata check decides whether tag deletion is allowed, so code that runs earlier only records
 * the search term. Done returns the selected tags as a JSON string in the "tags" extra, while back
 * navigation cancels.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import java.io.IOException;
import java.util.List;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feedsV2.ChannelRef;
import mobi.calrono.app.feedsV2.TagListAdapter2;
import mobi.calrono.app.feedsV2.TagsViewModelFactory;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.ItemSelectionListener;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.BaseTheme;
import mobi.calrono.appsv2.theme.CachedTheme;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalronoTagsActivity extends BaseActivity implements ItemSelectionListener {
    RecyclerView tagsRecycler;
    EditText searchField;
    FlexboxLayoutManager layoutManager;
    TagListAdapter2 adapter;
    /**
     * The same instance is handed to TagsViewModelFactory. refreshTags changes the search term by
     * mutating it before calling load.
     */
    ChannelRef tagsQuery;
    SearchViewModel viewModel;
    /**
     * Used only to delay searchRunnable; afterTextChanged clears every pending message on it
     * before posting again.
     */
    Handler handler = new Handler();
    View loader, listLayout;
    Toolbar toolbar;
    ImageView addButton;
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTags();
        }
    };

    /**
     * Sends {"pin": trimmed search text, "type": query name} as the multipart form field
     * "bulkData". An unparseable response becomes an empty object, whose "success" reads as false,
     * so nothing is shown. Network errors and failures are ignored without any message.
     */
    private void createTag() {
        JSONObject jsonObject = new JSONObject();
        CalronoHelper.putSafe(jsonObject, "pin", searchField.getText().toString().trim());
        CalronoHelper.putSafe(jsonObject, "type", tagsQuery.getName());

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("bulkData", jsonObject.toString());

        MultipartBody requestBody = bodyBuilder.build();

        ApiService service = RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class);

        service.createPin(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject responseJson;

                try {
                    responseJson = CalronoHelper.parseJson(response.string());
                } catch (Exception ex) {
                    responseJson = new JSONObject();
                }
                if (responseJson.optBoolean("success")) {
                    Toast.makeText(CalronoTagsActivity.this, R.string.tag_created, Toast.LENGTH_LONG).show();
                    // setText fires the TextWatcher, which schedules another refresh 400 ms later
                    // in addition to the direct refreshTags call below.
                    searchField.setText(searchField.getText().toString().trim());
                    refreshTags();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(CalronoTagsActivity.this, error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNetworkError(IOException e) {

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }


    /**
     * Builds {"data":{"pins":[tagName]},"url":".../feeds/pin/delete/"} for HttpRequestTask. The
     * result callback is empty, so a failed delete is not reflected in the list, which
     * onItemPicked has already updated.
     */
    private void deletePin(String tagName) {
        JSONArray pins = new JSONArray();
        pins.put(tagName);

        JSONObject data = new JSONObject();
        JSONObject bulkData = new JSONObject();

        CalronoHelper.putSafe(data, "pins", pins);
        CalronoHelper.putSafe(bulkData, "data", data);
        CalronoHelper.putSafe(bulkData, "url", AppConstants.baseUrl + "feeds/pin/delete/");

        HttpRequestTask requestTask = new HttpRequestTask(this, new PostCallback() {
            @Override
            public void onResult(String result, int statusCode) {

            }
        }, 2);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bulkData);
    }

    private void bindViews() {
        tagsRecycler = (RecyclerView) findViewById(R.id.tagsList);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        searchField = (EditText) findViewById(R.id.search);
        addButton = (ImageView) findViewById(R.id.addBtn);
        loader = findViewById(R.id.loader);
        listLayout = findViewById(R.id.ll);
    }

    private void onDoneClicked(View view) {
        // Converts the adapter's selection to a JSON array string; for example, tags a and b
        // become ["a","b"] in the "tags" extra.
        JSONArray selectedTags = new JSONArray(adapter.selectedTags);

        Intent intent = new Intent();
        intent.putExtra("tags", selectedTags.toString());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the "feeds" metadata off the main thread. If no metadata exists, deletion is allowed;
     * if it exists, the "enable_tag_deletion" flag decides, and a missing key counts as false. On
     * the main thread, this activity is passed to the adapter as the selection listener only when
     * deletion is allowed, and null otherwise. The first load(false) runs after the adapter is
     * attached.
     */
    private void loadTagsAdapter() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                AppDatabase appDatabase = AppDatabase.getInstance(getApplicationContext());
                JSONObject metaData = appDatabase.findAppMetaData("feeds", getApplicationContext(),
                        getAccountId());

                if (metaData == null) return true;

                return metaData.optBoolean("enable_tag_deletion");
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                adapter = new TagListAdapter2(aBoolean ? CalronoTagsActivity.this : null);
                adapter.setTags(viewModel.excludedItems);
                // adapter stays null until this runs; results that arrived before are shown now.
                tagsRecycler.setAdapter(adapter);
                if (viewModel.resultsLiveData.getValue() != null) {
                    adapter.submitList(viewModel.resultsLiveData.getValue());
                }
                viewModel.load(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Until the adapter exists, this only stores the term, which the first load in loadTagsAdapter
     * then uses. The query id keeps the text untrimmed, while the empty check below trims it.
     */
    private void refreshTags() {
        String searchText = searchField.getText().toString();

        if (adapter == null) {
            tagsQuery.setId(searchText);
            return;
        }

        adapter.clearTags();

        // Whitespace-only text such as "  " counts as empty. In that case the tags passed in by
        // the caller are shown again before the fresh results arrive.
        if (searchText.trim().equals("")) {
            adapter.setTags(viewModel.excludedItems);
        }

        tagsQuery.setId(searchText);
        viewModel.load(true);
    }

    private void setupListeners() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The raw length is checked, so a single space shows the add button, but the click
                // handler ignores text that trims to empty. In "select" mode the button always
                // stays hidden.
                if (s.length() > 0 && !getIntent().hasExtra("select")) {
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending refresh. Typing "abc" quickly therefore causes one
                // refresh, 400 ms after the "c".
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(searchRunnable, 400);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchField.getText().toString().trim().equals("")) {
                    createTag();
                }
            }
        });
    }

    /**
     * Stores the ToolbarStyler in contentHelper, which onCreateOptionsMenu uses for the title and
     * navigation. That is why onCreate calls this before the menu is built.
     */
    public void setupToolbarController() {
        BaseTheme theme = CachedTheme.getInstance(getApplicationContext(), 1);

        contentHelper = new ToolbarStyler(toolbar, theme);

        applyStatusBarStyle(theme.surfaceColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_tags);

        bindViews();

        if (getIntent().hasExtra("select")) {
            addButton.setVisibility(View.GONE);
        }

        setSupportActionBar(toolbar);

        setupToolbarController();

        tagsQuery = new ChannelRef();
        // The "type" extra names the tag type, and createTag sends it as "type" as well.
        tagsQuery.setName(getIntent().getStringExtra("type"));

        layoutManager = new FlexboxLayoutManager(getApplicationContext());
        tagsRecycler.setLayoutManager(layoutManager);

        TagsViewModelFactory viewModelFactory = new TagsViewModelFactory(tagsQuery);
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(SearchViewModel.class);
        // The "tags" extra is a JSON array string of tags the caller already holds. The adapter
        // receives them through setTags when it is created and whenever the search text becomes
        // empty.
        viewModel.excludedItems = CalronoHelper.toStringList(
                CalronoHelper.parseJsonArray(
                        getIntent().getStringExtra("tags")
                )
        );

        // Results that arrive before the adapter exists are dropped here. loadTagsAdapter submits
        // the latest value once the adapter is attached.
        viewModel.resultsLiveData.observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> strings) {
                if (adapter != null) {
                    adapter.submitList(strings);
                }
            }
        });

        tagsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisible = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();

                // Asks for more results on every scroll event unless a load is running, whenever
                // the item count is at most the last visible position plus one. The increment affects only this comparison.
                if (!"loading".equals(viewModel.queryLiveData.getValue()) && (firstVisible <= ++lastVisible)) {
                    viewModel.load(false);
                }
            }
        });

        // "loaded" reveals the list and hides the loader, and "initialLoading" shows the loader.
        // Other states, such as "loading", which the scroll check reads, leave the views
        // unchanged.
        viewModel.queryLiveData.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                if (s != null && s.equals("loaded")) {
                    listLayout.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                } else if ("initialLoading".equals(s)) {
                    loader.setVisibility(View.VISIBLE);
                }
            }
        });

        // Runs after both observers are registered, so the adapter's first load is observed.
        // setupListeners runs afterwards, which means typing can reach refreshTags before the
        // adapter exists.
        loadTagsAdapter();

        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        // The done item uses a custom action view, so its click goes through a listener on that
        // text view rather than through options-item selection.
        MenuItem doneItem = menu.findItem(R.id.action_done);
        TextView btnDone = (TextView) doneItem.getActionView().findViewById(R.id.menuItemText);
        btnDone.setText(getString(R.string.select));
        btnDone.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ripple_menu_item));
        btnDone.setOnClickListener(v -> onDoneClicked(v));

        contentHelper.setStyledTitle(getString(R.string.tags));
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_back));
        contentHelper.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling leaves no "tags" extra, so the caller receives no selection.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        return true;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Works only while online. The dialog cannot be dismissed by tapping outside or pressing back,
     * so the user must choose yes or no. On yes, the server delete is sent and the tag is removed
     * from the list straight away, without waiting for the result.
     */
    @Override
    public void onItemPicked(final int position) {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            // Dialog Box for delete confirm.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_are_you_sure_to_delete));
            builder.setCancelable(false);

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name is read before removeTag; in the reverse order, the tag that
                    // shifted into this position would be deleted instead.
                    deletePin(adapter.tags.get(position));
                    adapter.removeTag(position);
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.no_network_available), Toast.LENGTH_SHORT).show();
        }
    }
}
