/*
 * Shows a server-loaded list of users to pick for an event, poll, channel, group, group members or
 * app assignment, as chosen by the "action" extra, and hands the picks back as the activity
 * result. onCreate picks the request URL and payload from the action and posts the first query;
 * each successful response replaces adapter.comments. Row clicks toggle entries in selectedUsers
 * and refresh the shown count. Typing in the search box re-queries the server, and scrolling to
 * the footer pages in further results except in apps mode. The menu's done label calls
 * submitSelection, while tapping the count opens FeedLikesActivity to review the picks.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteSelectionActivity extends FeedBaseActivity implements Animation.AnimationListener {
	ListView listView5;
	InviteSelectionAdapter adapter;
	TextView infoText, addInfoText;
	ImageView emptyImage;
	View footerView, emptyListView;
	ProgressBar progressBar;
	Animation zoomInAnimation;
	FeedPageResponseHandler pagingLoader;
	/**
	 * Paging state that the scroll listener checks for its loading and end flags. It is only built
	 * when the action is not apps.
	 */
	private FeedListController.FeedState scrollLoader;
	boolean loading=false;
	String membersUrl;
	EditText searchEditText;
	String url, action,itemId,title;
	String appId,reportId;
	RelativeLayout selectedCountLayout;
	TextView selectedCountView;
	/**
	 * Picked users keyed by their _id, so re-picking the same id overwrites the entry rather than
	 * duplicating it. HashMap order, not pick order, decides the order of the arrays sent back.
	 */
	HashMap<String,JSONObject> selectedUsers=new HashMap<>();
	/**
	 * Count of users already invited, read from the "count" extra for events only and otherwise 0.
	 * It is added to the picks for the shown total: 3 already invited plus 2 picks shows 5.
	 */
	int initialCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaves before any layout is set when feeds are turned off for this account.
		if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }
		setContentView(R.layout.feed_invite_list_activity);
		toolbar = findViewById(R.id.tool_bar);
		if (getIntent().getStringExtra("title")!=null) {
			setupToolbar(getIntent().getStringExtra("title"), createBackClickListener());
			title=getIntent().getStringExtra("title");
		} else {
			setupToolbar(getString(R.string.select_users), createBackClickListener());
			title=getString(R.string.select_users);
		}
		searchEditText = findViewById(R.id.search);
		selectedCountLayout = findViewById(R.id.selectedCountLayout);
		selectedCountView = findViewById(R.id.selectedCount);
		searchEditText.addTextChangedListener(searchWatcher);
		progressBar = findViewById(R.id.progressBar1);
		listView5 = findViewById(R.id.listView1);
		LayoutInflater layoutInflater = getLayoutInflater();
		footerView = layoutInflater.inflate(R.layout.feed_footer_loader, null);
		emptyImage = findViewById(R.id.emptyImage);
		infoText=findViewById(R.id.info);
		addInfoText=findViewById(R.id.addInfo);
		emptyListView = findViewById(R.id.empty_list);
		zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
		zoomInAnimation.setAnimationListener(this);
		adapter = new InviteSelectionAdapter(this, new JSONArray());
		// The footer is added before setAdapter so that the list wraps the adapter with footer
		// support.
		listView5.addFooterView(footerView);

		listView5.setAdapter(adapter);
		emptyImage.setImageResource(R.drawable.empty_users_vector);
		infoText.setText("");
		addInfoText.setText("");
		// Restores earlier picks from two parallel JSON arrays. The id at index i is paired with
		// the user object at the same index, or with null if the user array is shorter.
		if(getIntent().getStringExtra("selectedUserId")!=null){
			try {
				JSONArray selected=new JSONArray(getIntent().getStringExtra("selectedUserId"));
				JSONArray selectedUsersArr=new JSONArray(getIntent().getStringExtra("selectedUsers"));
				for(int i=0;i<selected.length();i++){
					selectedUsers.put(selected.getString(i),selectedUsersArr.optJSONObject(i));
				}
				selectedCountView.setText(""+selected.length());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The "action" extra is required, because every branch below compares it with
		// equalsIgnoreCase.
		action = getIntent().getStringExtra("action");
		if(!action.equalsIgnoreCase("apps")){
			url = FeedUrls.getChooseMembersUrl();
		}else{
			// Apps mode uses the assign-list endpoint and keeps appId and reportId for
			// addAppMembers.
			url = AppConstants.baseUrl + "calrono/get-assign-list/";
			appId=getIntent().getStringExtra("appId");
			reportId=getIntent().getStringExtra("reportId");
		}
		if (action.equalsIgnoreCase("poll")||action.equalsIgnoreCase("group")||action.equalsIgnoreCase("apps")) {
			if(action.equalsIgnoreCase("apps")) {
				addAppMembers();
				itemId = getIntent().getStringExtra("_id");
				membersUrl=AppConstants.baseUrl + "calrono/get-assign-list/";
			}else{
				itemId = getIntent().getStringExtra("_id");

				JSONObject parameters = new JSONObject();
				JSONObject finalData = new JSONObject();
				// Polls send their _id along with the type, while groups send only the type.
				if(action.equalsIgnoreCase("poll"))CalronoHelper.putSafe(parameters, "_id", itemId);
				CalronoHelper.putSafe(parameters, "type", action);
				CalronoHelper.putSafe(finalData, "data", parameters);
				CalronoHelper.putSafe(finalData, "url", url);
				new PostToServerTask(getApplicationContext(), createResponseListener(), 2, accountDetails.optString("accountId")).execute(finalData);
			}
		}else{
			itemId = getIntent().getStringExtra("_id");
			if(action.equalsIgnoreCase("event")){ //event
				selectedCountView.setText(getIntent().getStringExtra("count"));
				// For events, the "count" extra must hold a whole number, or parseInt throws.
				initialCount=Integer.parseInt(getIntent().getStringExtra("count"));
			}

			JSONObject parameters = new JSONObject();
			JSONObject finalData = new JSONObject();
			// The groupMembers action is sent to the server as type group.
			if(action.equalsIgnoreCase("groupMembers"))
				CalronoHelper.putSafe(parameters, "type", "group");
			else
				CalronoHelper.putSafe(parameters, "type", action);
			CalronoHelper.putSafe(parameters, "_id", itemId);
			CalronoHelper.putSafe(finalData, "data", parameters);
			CalronoHelper.putSafe(finalData, "url", url);
			new PostToServerTask(getApplicationContext(), createResponseListener(), 2, accountDetails.optString("accountId")).execute(finalData);
			// membersUrl feeds the paging state. For example, action event with item id E gives
			// feeds/accountId/userId/choose-members/event/E/ after the base URL.
			if(action.equalsIgnoreCase("groupMembers"))
				membersUrl = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId")
						+ "/choose-members/group/" + itemId + "/";
			else
				membersUrl = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId")
						+ "/choose-members/" + action + "/" + itemId + "/";
		}

		listView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows whose id is 0 are handled. The footer, wrapped by the list, reports -1
				// and is skipped.
				if(id == 0){
					// Users that the server already marks as selected cannot be toggled.
					if(!adapter.comments.optJSONObject(position).optBoolean("selected")){
						CheckBox control=((RelativeLayout) view).findViewById(R.id.checkBox);
						if(control.isChecked()){
							control.setChecked(false);
							selectedUsers.remove(adapter.comments.optJSONObject(position).optString("_id"));
						}else{
							control.setChecked(true);
							selectedUsers.put(adapter.comments.optJSONObject(position).optString("_id"),adapter.comments.optJSONObject(position));
						}
						// The count is recomputed from the map on every click, so repeated toggles
						// cannot drift.
						selectedCountView.setText(""+(selectedUsers.size()+initialCount));
					}
				}
			}
		});

		if(!action.equalsIgnoreCase("apps")) {
			// Paging is only wired up for non-apps actions, which page against membersUrl.
			pagingLoader = new FeedPageResponseHandler(adapter, footerView, "", "");
			scrollLoader = new FeedListController.FeedState(pagingLoader, loading, listView5, adapter, membersUrl, accountDetails.optString("userId"));
			pagingLoader.setListener(scrollLoader);
			listView5.setOnScrollListener(new AbsListView.OnScrollListener() {
				int scrollState;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					this.scrollState = scrollState;
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					// Fires when the last position comes into view, which is the footer; no page
					// may be loading, the end must not be reached and the list must not be idle.
					// For example, 19 users plus the footer give a total of 20, which is met by
					// first item 15 with 5 visible. The idle check stops onScroll calls made while
					// the list is at rest from starting a load.
					if (listView5.getChildCount() > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !scrollLoader.getLoading() && !scrollLoader.endReached
							&& scrollState != SCROLL_STATE_IDLE) {
						loadMoreItems();
					}
				}
			});
		}else{
			// Apps mode hands scrolling to FeedListController; scrollLoader has not been assigned
			// on this path.
			listView5.setOnScrollListener(new FeedListController(getApplicationContext(),scrollLoader,footerView));
		}

		selectedCountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the review screen only when the count text is non-empty. Both group and
				// groupMembers map to group_invite.
				if(!selectedCountView.getText().toString().trim().equalsIgnoreCase("")){
					JSONArray selectedUsersArr=new JSONArray();
					for (String id:selectedUsers.keySet()){
						selectedUsersArr.put(selectedUsers.get(id));
					}
					Intent intent=new Intent(InviteSelectionActivity.this,FeedLikesActivity.class);
					intent.putExtra("accountDetailsDto",accountDetails.toString());
					intent.putExtra("data",selectedUsersArr.toString());
					intent.putExtra("_id",itemId);
					if(action.equalsIgnoreCase("event")) intent.putExtra("action","invited");
					else if(action.equalsIgnoreCase("poll")) intent.putExtra("action","poll_invite");
					else if(action.equalsIgnoreCase("channel")) intent.putExtra("action","channel_invite");
					else if(action.equalsIgnoreCase("group")) intent.putExtra("action","group_invite");
					else if(action.equalsIgnoreCase("groupMembers")) intent.putExtra("action","group_invite");
					else if(action.equalsIgnoreCase("apps")) intent.putExtra("action","apps");
					startActivity(intent);
				}
			}
		});
	}


	@Override
	public String getScreenName() {
		return AppConstants.ModuleKeys.feedsModule;
	}

	private void submitSelection() {
		// These four actions return the shown count, the picked ids and the picked user objects,
		// and they require at least one pick.
		if (action.equalsIgnoreCase("event") || action.equalsIgnoreCase("poll") || action.equalsIgnoreCase("channel") || action.equalsIgnoreCase("group")) {
			if(selectedUsers.size()>0) {
				JSONArray selectedUserIds=new JSONArray();
				JSONArray selectedUsersArr=new JSONArray();
				for (String id:selectedUsers.keySet()){
					selectedUserIds.put(id);
					selectedUsersArr.put(selectedUsers.get(id));
				}
				Intent intent = new Intent();
				intent.putExtra("count", selectedCountView.getText().toString());
				intent.putExtra("selectedId", selectedUserIds.toString());
				intent.putExtra("selectedUsers",selectedUsersArr.toString());
				// For groups, a shown count of 0 produces a toast, and the screen stays open.
				if (action.equalsIgnoreCase("group") && selectedCountView.getText().toString().trim().equals("0")) {
					Toast.makeText(getApplicationContext(), "select atleast 1 person", Toast.LENGTH_LONG).show();
				} else {
					setResult(1, intent);
					finish();
				}
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list_msg), Toast.LENGTH_LONG).show();
			}
		} else {
			// groupMembers and apps return only the user objects under "data". Any other action
			// returns nothing, and the screen stays open.
			if(action.equalsIgnoreCase("groupMembers") || action.equalsIgnoreCase("apps")) {
				if(selectedUsers.size()>0) {
					JSONArray selectedUsersArr=new JSONArray();
					for (String id:selectedUsers.keySet()){
						selectedUsersArr.put(selectedUsers.get(id));
					}
					Intent i = new Intent();
					i.putExtra("data", selectedUsersArr.toString());
					setResult(1, i);
					finish();
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.empty_list_msg), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private View.OnClickListener createBackClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishing is delayed by 200 ms so the zoom animation can play on the tapped
				// view.
				view.startAnimation(zoomInAnimation);
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						InviteSelectionActivity.this.finish();
					}
				}, 200);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filter_page_menu, menu);

		// This local view is the done button's label. It shadows the count field of the same name,
		// which is not touched here.
		TextView selectedCountView = menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);

		// Label precedence: groupMembers shows the add text, otherwise button_text is used, then
		// doneBtn, and the invite text is the default.
		selectedCountView.setText(getString(R.string.invite));
		if(action.equalsIgnoreCase("groupMembers")){
			selectedCountView.setText(getString(R.string.add));
		}else if (getIntent().getStringExtra("button_text")!=null){
			selectedCountView.setText(getIntent().getStringExtra("button_text"));
		}else if (getIntent().getStringExtra("doneBtn")!=null)
			selectedCountView.setText(getIntent().getStringExtra("doneBtn"));
		selectedCountView.setTextColor(themeConfig.primaryTextColor);
		selectedCountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitSelection();
			}
		});
		getSupportActionBar().setTitle(title);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each text change posts a new name query, and the response replaces the whole list. Apps mode
	 * reloads through addAppMembers instead, which sends the name only when it is non-blank.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!action.equalsIgnoreCase("apps")) {
				// Search name
				try {
					JSONObject parameters = new JSONObject();
					JSONObject finalData = new JSONObject();
					CalronoHelper.putSafe(parameters, "name", searchEditText.getText().toString());
					if (action.equalsIgnoreCase("groupMembers"))
						CalronoHelper.putSafe(parameters, "type", "group");
					else
						CalronoHelper.putSafe(parameters, "type", action);
					// The _id is left out when the intent did not supply one.
					if (itemId != null)
						CalronoHelper.putSafe(parameters, "_id", itemId);
					CalronoHelper.putSafe(finalData, "data", parameters);
					CalronoHelper.putSafe(finalData, "url", url);
					new PostToServerTask(getApplicationContext(),new PostCallback() {
						@Override
						public void onResult(String response, int responseCode) {
							if (responseCode == 200) {
								JSONObject json = CalronoHelper.parseJson(response);
								if (json.optBoolean("success")) {
									adapter.comments = json.optJSONArray("result");
									adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
							}
							progressBar.setVisibility(View.GONE);
						}
					}, 2, accountDetails.optString("accountId")).execute(finalData);
					// The spinner is shown after the post is started and is hidden by the callback
					// whatever the response code.
					progressBar.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					Log.e("IOException", ex.getMessage());
				}
			} else {
				progressBar.setVisibility(View.VISIBLE);
				addAppMembers();
			}

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Callback for the first load: a 200 response with success true replaces the list, and
	 * anything else shows an error toast. The spinner is hidden either way.
	 */
	public PostCallback createResponseListener() {
		return new PostCallback() {
			@Override
			public void onResult(String response, int responseCode) {
				if (responseCode == 200) {
					JSONObject json = CalronoHelper.parseJson(response);
					if (json.optBoolean("success")) {
						adapter.comments = json.optJSONArray("result");
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
				progressBar.setVisibility(View.GONE);

			}
		};
	}


	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Requests the next page using the _id of the last loaded user as seq_id and keeps the current
	 * search name; the response goes to pagingLoader. scrollLoader is marked as loading before the
	 * post so the scroll check cannot start a second request. Nothing is sent when the list is
	 * empty or offline.
	 */
	public void loadMoreItems() {
		try {
			if (NetworkUtils.isConnected(getApplicationContext())) {
				if (adapter != null) {
					if (adapter.comments != null) {
						if (adapter.comments.length() > 0) {
							scrollLoader.setLoading(true);
							JSONObject lastItem = adapter.comments.optJSONObject(adapter.comments.length() - 1);
							if (lastItem != null) {
								JSONObject parameter = new JSONObject();
								JSONObject finalData = new JSONObject();
								// groupMembers is sent as type group here as well, matching the
								// first load and the search.
								CalronoHelper.putSafe(parameter, "type", action.equalsIgnoreCase("groupMembers") ? "group" : action);
								CalronoHelper.putSafe(parameter, "_id", itemId);
								CalronoHelper.putSafe(parameter, "seq_id", lastItem.optString("_id"));
								CalronoHelper.putSafe(parameter, "name", searchEditText.getText().toString());

								CalronoHelper.putSafe(finalData, "data", parameter);
								CalronoHelper.putSafe(finalData, "url", url);
								new PostToServerTask(getApplicationContext(), pagingLoader, 2).execute(finalData);
								// The footer spinner is only shown once at least 5 users are
								// loaded.
								if (adapter.comments.length() >= 5) {
									footerView.findViewById(R.id.progressSection).setVisibility(View.VISIBLE);
									footerView.findViewById(R.id.networkSection).setVisibility(View.INVISIBLE);
									footerView.findViewById(R.id.endSection).setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				}
			} else {
				// When offline, the footer shows its network section instead of the spinner.
				footerView.findViewById(R.id.progressSection).setVisibility(View.INVISIBLE);
				footerView.findViewById(R.id.networkSection).setVisibility(View.VISIBLE);
				footerView.findViewById(R.id.endSection).setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Loads app members for appId and reportId from the assign-list endpoint. On success the list
	 * is replaced; otherwise only the spinner is hidden.
	 */
	public void addAppMembers() {
		JSONObject parameters = new JSONObject();
		JSONObject finalData = new JSONObject();
		CalronoHelper.putSafe(parameters, "accountId", accountDetails.optString("accountId"));
		CalronoHelper.putSafe(parameters, "userId", accountDetails.optString("userId"));
		CalronoHelper.putSafe(parameters, "reportId", reportId);
		CalronoHelper.putSafe(parameters, "action", "add_members");
		CalronoHelper.putSafe(parameters, "appId", appId);
		if (!searchEditText.getText().toString().trim().equals("")) {
			CalronoHelper.putSafe(parameters, "name", searchEditText.getText().toString());
		}
		CalronoHelper.putSafe(finalData, "url", url);
		CalronoHelper.putSafe(finalData, "data", parameters);
		new PostToServerTask(getApplicationContext(), new PostCallback() {
			@Override
			public void onResult(String response, int responseCode) {
				progressBar.setVisibility(View.GONE);
				if (responseCode == 200){
					JSONObject jsonObject = CalronoHelper.parseJson(response);
					if (jsonObject.optBoolean("success")) {
						adapter.comments = jsonObject.optJSONArray("result");
						adapter.notifyDataSetChanged();
					}
				}

			}
		}, 2, accountDetails.optString("accountId")).execute(finalData);
	}
}
