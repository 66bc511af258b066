/*
 * Shows the users tied to one feed item, choosing the list by the "action" intent extra. For like,
 * maybe, going and invite, onCreate calls loadList, which posts the feed id to a server URL, and
 * createResponseHandler fills the adapter from the reply's "result" array and stores
 * "total_count". For poll_invite, channel_invite, group_invite, apps and invited, the rows come
 * from a JSON array passed in the "data" extra instead. After the first load, a paginator built on
 * getListUrl handles scrolling, and leaving through back returns the stored count to the caller.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedLikesActivity extends FeedBaseActivity {
    /**
     * List that every branch of onCreate attaches its adapter to; the paginator scrolls this same
     * view.
     */
    ListView listView3;

    /**
     * Rows parsed from the "data" extra; stays an empty array when the extra fails to parse or a
     * server-loaded action is used.
     */
    JSONArray likesArray = new JSONArray();

    String feedId;
    String action;

    /**
     * Set only from a successful server reply, so it stays 0 for actions filled from the "data"
     * extra or when the load fails.
     */
    int totalCount;
    ProgressBar progressBar;
    private FeedListController.FeedState paginator;



    @Override
    public void showEmptyMessageForPageType(){
        emptyStateLayout.setVisibility(View.VISIBLE);
        // Each branch fills the shared empty-state views; for the three invite-style actions the
        // message text is left as it was and only the image and action text change.
        if (action.equalsIgnoreCase("like")) {
            emptyStateImage.setImageResource(R.drawable.empty_like_vector);
            emptyStateMessage.setText("No one has liked this yet");
            emptyStateAction.setText("");
        }
        else if (action.equalsIgnoreCase("maybe")) {
            emptyStateImage.setImageResource(R.drawable.empty_maybe_list_vector);
            emptyStateMessage.setText("No one has marked may be for this event yet");
            emptyStateAction.setText("");
        }
        else if (action.equalsIgnoreCase("going")) {
            emptyStateImage.setImageResource(R.drawable.empty_going_list_vector);
            emptyStateMessage.setText("No one has marked going for this event yet");
            emptyStateAction.setText("");
        }
        else if (action.equalsIgnoreCase("invite")) {
            emptyStateImage.setImageResource(R.drawable.empty_invited_list_vector);
            emptyStateMessage.setText("Nobody here!");
            emptyStateAction.setText("");
        }
        else if (action.equalsIgnoreCase("poll_invite") || action.equalsIgnoreCase("channel_invite") || action.equalsIgnoreCase("group_invite")){
            emptyStateImage.setImageResource(R.drawable.empty_users_vector);
            emptyStateAction.setText("");
        }
    }

    public String getListUrl(){
        // Actions matching none of the branches (such as poll_invite or apps) leave the URL as
        // initialised; the paginator receives this value in onCreate.
        String url = "";
        if(action.equalsIgnoreCase("like")){
            url = AppConstants.baseUrl+"feeds/likes/";
        } else if (action.equalsIgnoreCase("maybe")){
            url = AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+    accountDetails.optString("userId")+"/"+this.feedId+"/maybelist/";
        } else if (action.equalsIgnoreCase("going")){
            url = AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+    accountDetails.optString("userId")+"/"+this.feedId+"/goinglist/";
        } else if(action.equalsIgnoreCase("invite")){
            url = AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+    accountDetails.optString("userId")+"/"+this.feedId+"/invitedlist/";
        }else if(action.equalsIgnoreCase("invited")){
            url = AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+    accountDetails.optString("userId")+"/"+this.feedId+"/invitedlist/";
        }
        return url;
    }

    /** Callback for server responses */
    public PostCallback createResponseHandler() {
        return new PostCallback() {
            @Override
            public void onResult(String response, int HttpStatusCode) {
                if(HttpStatusCode == 200){
                    JSONObject result = CalronoHelper.parseJson(response);

                    // Only a 200 status whose body has "success" true replaces the adapter rows;
                    // any other case shows the generic error toast and keeps the current rows.
                    if(result.optBoolean("success") ){
                        totalCount = result.optInt("total_count");
                        actionBarController.comments = result.optJSONArray("result");
                        actionBarController.notifyDataSetChanged();
                    }else{
                        Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    };
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                };

                // Runs after either branch, so the loader shown by loadList is hidden on success
                // and on failure alike.
                progressBar.setVisibility(View.GONE);
            }
        };
    }

    public void returnResult(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("count", totalCount);
        // Result code 1 with the "count" extra; the count is whatever the last successful reply
        // stored.
        setResult(1,returnIntent);
    }

    public void loadList(String title, String url){
        try {
            // A fresh empty adapter replaces any earlier one before the request, so rows from a
            // previous list are not shown while the new one loads.
            progressBar.setVisibility(View.VISIBLE);
            actionBarController = new FollowersAdapter(this, new JSONArray());
            listView3.setAdapter(actionBarController);
            setTitle(title);


            // Request body is {"url": url, "data": {"_id": feedId}}; the feed id is sent in the
            // body even when it is also part of the URL.
            JSONObject data = new JSONObject();
            JSONObject postObj = new JSONObject();
            CalronoHelper.putSafe(postObj,"_id",feedId);
            data.put("url",url);
            data.put("data",postObj);
            new PostToServerTask(getApplicationContext(), createResponseHandler(), 2,accountDetails.optString("accountId")).execute(data);
        } catch (JSONException ex){
            // Only the puts above can throw here; if one does, no request is sent and the loader
            // set visible above stays on screen.
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed(){
        // The result must be set before super.onBackPressed() finishes the activity, or the caller
        // would not receive the count.
        returnResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Checked before any view is inflated, and the return keeps the rest of setup from running
        // on a finishing activity.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), this.getAccountId())) {
            finish();
            return;
        }


        setContentView(R.layout.feed_likes);
        toolbar = findViewById(R.id.tool_bar);

        setupToolbar(getString(R.string.selected_users), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing the toolbar button through onBackPressed means both ways of leaving
                // return the count.
                onBackPressed();
            }
        });

        listView3 = findViewById(R.id.likesListView);
        footerView = this.getLayoutInflater().inflate(R.layout.feed_footer_loader, null);
        progressBar = findViewById(R.id.loader);
        emptyStateImage = findViewById(R.id.emptyImage);
        emptyStateMessage = findViewById(R.id.info);
        emptyStateAction = findViewById(R.id.addInfo);
        emptyStateLayout = findViewById(R.id.empty_list);

        // The footer is added before any adapter is set on the list, which ListView requires on
        // older platform versions.
        listView3.addFooterView(footerView);

        feedId = getIntent().getStringExtra("_id");
        action = getIntent().getStringExtra("action");


        // Title and URL here match those built in getListUrl for the same action, so the first
        // page and later pages hit the same endpoint.
        if(action.equalsIgnoreCase("like")){
            loadList(getString(R.string.likes), AppConstants.baseUrl+"feeds/likes/");
        } else if(action.equalsIgnoreCase("maybe")){

            loadList(getString(R.string.may_be), AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+    accountDetails.optString("userId")+"/"+this.feedId+"/maybelist/");
        } else if(action.equalsIgnoreCase("going")){

            loadList(getString(R.string.going), AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+   accountDetails.optString("userId")+"/"+this.feedId+"/goinglist/");

        } else if(action.equalsIgnoreCase("invite")){

            loadList(getString(R.string.invited), AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+   accountDetails.optString("userId")+"/"+this.feedId+"/invitedlist/");

        }
        else  if(action.equalsIgnoreCase("poll_invite") || action.equalsIgnoreCase("channel_invite") || action.equalsIgnoreCase("group_invite") || action.equalsIgnoreCase("apps")) {
            try {
                // The row data comes from the caller, so no request is made and the loader is
                // never shown for these actions.
                likesArray = new JSONArray(getIntent().getStringExtra("data"));
                actionBarController = new FollowersAdapter(this, likesArray, false);
                listView3.setAdapter(actionBarController);
                actionBarController.notifyDataSetChanged();
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        else if(action.equalsIgnoreCase("invited")) {
            try {
                likesArray = new JSONArray(getIntent().getStringExtra("data"));
                actionBarController = new FollowersAdapter(this, likesArray, false);
                listView3.setAdapter(actionBarController );

            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // Only rows whose id is 0 open a profile; the position indexes the adapter rows
                // directly because no header views are added to the list.
                if(id==0){
                    String likeId = actionBarController.comments.optJSONObject(position).optString("_id");
                    if(!action.equalsIgnoreCase("poll_invite"))
                        ActivityLauncher.openUserProfile(FeedLikesActivity.this,likeId, accountDetails);
                }

            }
        });

        // Built last so that the paginator wraps whichever adapter the branches above installed,
        // and the handler is then told to report back to that paginator.
        FeedPageResponseHandler responseHandler = new FeedPageResponseHandler(actionBarController, footerView,"","");
        paginator = new FeedListController.FeedState(responseHandler,false, listView3, actionBarController, getListUrl(), feedId);
        responseHandler.setListener(paginator);
        listView3.setOnScrollListener(new FeedListController(getApplicationContext(), paginator, footerView));
    }

}
