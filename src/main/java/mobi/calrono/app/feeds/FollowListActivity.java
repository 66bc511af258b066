/*
 * Lists the followers of a channel or the followers or following of a user, chosen by the
 * "activity" intent extra and, for profiles, the "followers" or "following" boolean extras.
 * onCreate builds the adapter (with channel data from ChannelStore for channels), works out the
 * list URL in updateListUrl, sends the first request, and installs a paginator on the same URL. A
 * debounced text watcher can trigger searchRunnable, which calls loadList to post a search request
 * and replace the adapter rows. onActivityResult writes a changed "following" flag back into the
 * row the child screen reports.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowListActivity extends FeedBaseActivity {
    FollowListAdapter adapter;
    String activityType;
    ListView listView4;
    String listUrl = "";
    Handler handler = new Handler();
    /**
     * Passed by value into the paginator in onCreate, so changing this field later has no effect
     * on it.
     */
    boolean loading = false;
    private FeedListController.FeedState paginator;

    ProgressBar progressBar;

    Intent intent;

    FeedChannel channelData;
    ChannelStore channelHelper;

    /**
     * Set only for the channel activity type; updateListUrl reads it, so it must be assigned
     * before that call.
     */
    String channelId;

    View loaderFooterView;
    ImageView emptyImage;
    TextView infoText,addInfoText;
    View emptyList;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), this.getAccountId())) {
            finish();
            return;
        }

        setContentView(R.layout.feed_follow_list);
        toolbar = findViewById(R.id.tool_bar);
        loaderFooterView = this.getLayoutInflater().inflate(R.layout.feed_footer_loader, null);

        progressBar = findViewById(R.id.loader);

        ImageView imgsearch = findViewById(R.id.ivSearch);

        emptyImage = findViewById(R.id.emptyImage);
        infoText = findViewById(R.id.info);
        addInfoText = findViewById(R.id.addInfo);
        emptyList = findViewById(R.id.empty_list);
        emptyImage.setImageResource(R.drawable.empty_users_vector);
        infoText.setText("");
        addInfoText.setText("");

        listView4 = findViewById(R.id.listView);

        listView4.addFooterView(loaderFooterView);

        intent = getIntent();
        activityType = intent.getStringExtra("activity");

        // Any activityType other than "channel" gets the plain adapter, though updateListUrl and
        // searchRunnable only build URLs for "channel" and "profile".
        if(activityType.equalsIgnoreCase("channel")){
            channelHelper = new ChannelStore(getApplicationContext());
            channelId = intent.getStringExtra("channelId");

            channelData = channelHelper.findById(channelId);
            adapter = new FollowListAdapter(this, new JSONArray(), channelData);
        } else {
            // for profile
            adapter = new FollowListAdapter(this, new JSONArray());
        }

        listView4.setAdapter(adapter);

        /** Start progress bar */
        progressBar.setVisibility(View.VISIBLE);

        // Must follow the reads of the intent and channelId above, since the URL is built from
        // them and the request below and the paginator both use it.
        updateListUrl();

        /** Create post object */
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data,"url",listUrl);

        // The first page is requested with only a "url" key and no "data" body, unlike the search
        // request in loadList.
        new PostToServerTask(getApplicationContext(), createResponseHandler(),1,accountDetails.optString("accountId")).execute(data);

        FeedPageResponseHandler responseHandler = new FeedPageResponseHandler(adapter, loaderFooterView,"","");
        // The user id passed here is the signed-in account's, taken from accountDetails rather
        // than the intent's "user_id".
        paginator = new FeedListController.FeedState(responseHandler,loading, listView4, adapter, listUrl, accountDetails.optString("userId"));
        responseHandler.setListener(paginator);
        listView4.setOnScrollListener(new FeedListController(getApplicationContext(), paginator, loaderFooterView));

        /** Set title */
        setupToolbar("",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so the caller gets no result from this
                // screen.
                FollowListActivity.this.finish();
                v.clearAnimation();
            }
        });

    }

    @Override
    public String getScreenName() {
        return ((AppConstants.Screens) null).followList;
    }

    @Override
    protected void setupToolbar(String title, View.OnClickListener onClickListener) {
        super.setupToolbar(title, onClickListener);

    }

    /** Callback for server responses */
    public PostCallback createResponseHandler() {
        return new PostCallback() {

            @Override
            public void onResult(String response, int HttpStatusCode) {
                if(HttpStatusCode == 200){
                    JSONObject json = CalronoHelper.parseJson(response);
                    // The loader is hidden only on success; after a failed status or a false
                    // "success", the toast shows and the loader stays visible.
                    if(json.optBoolean("success")){
                        JSONArray array = json.optJSONArray("result");
                        adapter.comments = array;
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);

                    }
                    else{
                        Toast.makeText(getApplicationContext(), getString(R.string.check_internet_conn), Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), getString(R.string.check_internet_conn), Toast.LENGTH_LONG).show();

                }
            }

        };
    }


    final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            try {
                // Clearing every pending callback before posting again means only the last change
                // within 400 ms triggers a search; for three keystrokes 100 ms apart, one search
                // runs 400 ms after the third. The typed text itself is not read here.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(searchRunnable, 400);

            } catch (Exception ex){
                Log.e("IOException", ex.getMessage());
            }
        }
    };

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The channel case always searches followers; the type string "followers" and the
                // kind "channel" go into the request body built by loadList.
                if (activityType.equalsIgnoreCase("channel")){
                    loadList("followers","channel",intent.getStringExtra("channelId"));
                }

                if (activityType.equalsIgnoreCase("profile")){
                    // "followers" is checked before "following", so if both extras are true the
                    // followers list is searched, and if neither is true nothing is sent.
                    if (intent.getBooleanExtra("followers",false))
                        loadList("followers", "user", intent.getStringExtra("user_id"));
                    else if (intent.getBooleanExtra("following",false))
                        loadList("following", "user", intent.getStringExtra("user_id"));
                }
            } catch (Exception e){
                Log.e("IOException", e.getMessage());
            }
        }
    };

    public void updateListUrl(){
        if (activityType.equalsIgnoreCase("channel")){
            // The two checks are independent; an activity type matching neither leaves listUrl
            // unchanged.
            listUrl = AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+   accountDetails.optString("userId")+"/channel/followers/"+channelId+"/";
        }
        if (activityType.equalsIgnoreCase("profile")){
            // Same precedence as searchRunnable, so paging and searching use the same list kind
            // for a profile.
            if (intent.getBooleanExtra("followers",false)){
                listUrl = AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+   accountDetails.optString("userId")+"/followers/"+intent.getStringExtra("user_id")+"/";
            } else if (intent.getBooleanExtra("following",false)){
                listUrl = AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+   accountDetails.optString("userId")+"/following/"+intent.getStringExtra("user_id")+"/";
            }
        }
    }

    public void loadList(String type, String activity, String _id){
        JSONObject events = new JSONObject();
        JSONObject data = new JSONObject();
        // Searches always go to this one endpoint; the list kind travels in the body as {"search":
        // type, "type": activity, "_id": _id}.
        String searchUrl = AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+    accountDetails.optString("userId")+"/search/";

        CalronoHelper.putSafe(events,"search",type);
        CalronoHelper.putSafe(events,"type",activity);
        CalronoHelper.putSafe(events,"_id",_id);
        CalronoHelper.putSafe(data,"url", searchUrl);
        CalronoHelper.putSafe(data,"data", events);

        new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String response, int HttpStatusCode) {
                if(HttpStatusCode == 200){
                    JSONObject json = CalronoHelper.parseJson(response);
                    if(json.optBoolean("success")){
                        // Marks the paginator idle again before the rows are swapped, so further
                        // scrolling can request more pages.
                        paginator.setLoading(false);
                        JSONObject json1 = CalronoHelper.parseJson(response);
                        // Replaces rather than appends the rows; a failed status or a false
                        // "success" is ignored and leaves the current rows in place.
                        adapter.comments = json1.optJSONArray("result");
                        adapter.notifyDataSetChanged();
                    }
                }


            }
        },2,accountDetails.optString("accountId")).execute(data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getContentHelper().setStyledTitle(getString(R.string.users));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only request code 1 with result code 1; the returned position defaults to 0 when
        // the extra is absent.
        if(requestCode==1 && resultCode==1){
            int position = data.getIntExtra("position",0);
            boolean newIsFollowingValue = data.getBooleanExtra("following", false);
            JSONObject dataItem = adapter.comments.optJSONObject(position);
            // Updates the stored row in place, and the refresh below redraws it with the new
            // following state without reloading from the server.
            CalronoHelper.putSafe(dataItem, "following", newIsFollowingValue);
             adapter.notifyDataSetChanged();

        }
    }
}
