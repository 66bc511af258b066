/*
 * Lists an event's users in a paged list and sends their pending statuses on submit. The event id
 * comes from the "_id" extra and is passed to the view model, whose pages are handed to the
 * adapter. Submit checks the network, packs the adapter's pending statuses and the id into a
 * "bulkData" form part, and posts it with a non-cancelable progress dialog that every callback
 * dismisses. A reply with "success" true is returned to the caller as RESULT_OK with the reply
 * JSON under "data". With no pending statuses the screen closes without a request.
 */
package mobi.calrono.app.feedsV2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedList;

import java.io.IOException;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventUsersCheckinActivity extends BaseActivity {
	Toolbar toolbar;
	private ProgressDialog progressDialog;
	CachedTheme appsConfig;
	String eventId;
	CheckinEventUsersAdapter usersAdapter;
	CheckinEventUsersViewModel viewModel;
	
	@Override
	public String getScreenName() {
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the toolbar must exist before setupActionBar styles it, and eventId must
		// be read before the view model is built with it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_users_checkin);
		setupToolbar();
		readEventId();
		setupActionBar();
		RecyclerView holder = findViewById(R.id.usersList);
		holder.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		holder.setAdapter(usersAdapter=new CheckinEventUsersAdapter());
		viewModel= new CheckinEventUsersViewModel(eventId);
		// Each new page list from the view model replaces the adapter's current list.
		viewModel.users.observe(this, users -> onUsersChanged(users));
	}
	
	private void setupToolbar() {
		toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
	}
	
	/**
	 * eventId stays null when there is no intent or no "_id" extra.
	 */
	private void readEventId() {
		if (getIntent() != null) {
			eventId = getIntent().getStringExtra("_id");
		}
	}
	
	public void setupActionBar() {
		appsConfig = CachedTheme.getInstance(getApplicationContext(), 1);
		contentHelper = new ToolbarStyler(toolbar, appsConfig);
		
		
		applyStatusBarStyle(appsConfig.surfaceColor);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filter_page_menu, menu);
		// The done item uses a custom action view whose text acts as the Submit button.
		TextView menuItemText = menu.findItem(R.id.action_done)
				.getActionView()
				.findViewById(R.id.menuItemText);
		menuItemText.setText(getString(R.string.submit));
		menuItemText.setTextColor(appsConfig.secondaryTextColor);
		menuItemText.setVisibility(View.GONE);
		menuItemText.setVisibility(View.VISIBLE);
		menuItemText.setOnClickListener(view -> onSubmitClicked(view));
		
		getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
		getContentHelper().setNavigationClickListener(view -> onBackClicked(view));
		getContentHelper().setStyledTitle("Who else is going with you");
		
		return true;
	}
	
	private void onUsersChanged(PagedList users) {
		usersAdapter.submitList(users);
		
	}
	
	private void onSubmitClicked(View view) {
		// Without a network only a toast is shown and nothing is sent.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			submitCheckin();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG)
					.show();
		}
	}
	
	private void onBackClicked(View view) {
		finish();
	}
	
	private void submitCheckin() {
		// An empty array skips the request and closes the screen.
		JSONArray userArray = usersAdapter.getPendingStatuses();
		if (userArray.length() > 0) {
			// Form field payload shape: {"users": [the pending statuses], "_id": eventId}, sent as
			// one JSON string.
			JSONObject dataToSend = new JSONObject();
			CalronoHelper.putSafe(dataToSend, "users", userArray);
			CalronoHelper.putSafe(dataToSend, "_id", eventId);
			
			MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
			multipartBuilder.setType(MultipartBody.FORM);
			multipartBuilder.addFormDataPart("bulkData", dataToSend.toString());
			MultipartBody requestBody = multipartBuilder.build();
			showProgress();
			ApiService service = RetrofitFactory.createRetrofit(getApplicationContext())
					.create(ApiService.class);
			// Network, failure and error callbacks only dismiss the dialog and leave the screen
			// open.
			service.eventTeamAction(requestBody).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onNetworkError(IOException e) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
				
				@Override
				public void onFailure(Throwable t) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
				
				@Override
				public void onError(String errorMessage) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
				
				@Override
				public void onSuccess(ResponseBody response) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					JSONObject responseJson;
					try {
						// An unreadable or unparseable body becomes an empty object, so "success"
						// reads false and the screen stays open.
						responseJson = CalronoHelper.parseJson(response.string());
					} catch (Exception e) {
						responseJson = new JSONObject();
					}
					
					if (responseJson.optBoolean("success")) {
						Intent intent = new Intent();
						// The caller receives the whole reply JSON as text under "data".
						intent.putExtra("data", responseJson.toString());
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
		} else {
			// Closes without calling setResult.
			finish();
		}
	}
	
	private void showProgress() {
		// Non-cancelable so Back cannot dismiss it during the request; the field lets the
		// callbacks close it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_text));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
