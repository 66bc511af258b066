/*
 * Shows the account's message conversations in a RecyclerView through InboxAdapter and keeps that
 * list current. When the view is first built, a refresh either loads the cached inbox from
 * AppDatabase on a background thread (when offline) or asks the server through SendMessageTask. In
 * the server case, InboxResponseHandler replaces the list and saves a copy to the cache. Two
 * broadcast receivers feed single conversations into upsertMessage, which merges each one and
 * moves it to the top. The new-message receiver is active only while the fragment is resumed; the
 * conversation-back receiver stays registered until onDestroy.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.util.NetworkStateReceiver;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageInboxFragment extends Fragment{
	FloatingActionButton	fab;
	RecyclerView inboxList;
	SwipeRefreshLayout swipeRefresh;
	LinearLayout emptyListView;
	/**
	 * Kept across onCreateView calls, so inflation and setup happen once per fragment instance.
	 */
	private View			rootView;
	/**
	 * Parsed from the "account" argument; its accountId filters broadcasts, and its userId goes
	 * into the inbox request.
	 */
	private JSONObject		accountJson;
	private InboxAdapter	messageAdapter;
	private AppDatabase messageRepository;
	private Context context;
	private NewMessageReceiver newMessageReceiver;
	private IntentFilter newMessageFilter;
	private ConversationBackReceiver conversationBackReceiver;
	private IntentFilter conversationBackFilter;
	private NetworkStateReceiver networkReceiver;
	private IntentFilter networkFilter;

	private void openSelectUser(View v){
		Intent intent = new Intent(context, SelectUserToMessage.class);
		startActivity(intent);

		TransitionUtil.slideBottomToCenterIfActivity(context);
	}

	/**
	 * An empty cache leaves the list untouched, and updateList(false) refreshes the adapter
	 * without re-checking the empty-state view.
	 */
	private void onMessagesLoaded(ArrayList messages) {
		if(messages.size() > 0){
			messageAdapter.setItems(messages);
			updateList(false);
		}
	}

	/**
	 * When offline, the spinner stops at once and the cached inbox is shown; when online, the
	 * server is asked. The pull-to-refresh listener is set afterwards and always fetches from the
	 * server.
	 */
	private void startRefresh() {
		swipeRefresh.setRefreshing(true);
		if(!CalronoHelper.isNetworkConnected(context)){
			swipeRefresh.setRefreshing(false);
			loadMessagesInBackground();
		}else{
			fetchInbox();
		}

		swipeRefresh.setOnRefreshListener(() -> {
			fetchInbox();
		});
	}

	/**
	 * Turns a new-message broadcast for this account into a conversation entry shaped like the
	 * inbox items, then merges it into the list. For example, three message_ids give unread 3, and
	 * the last id becomes the message _id.
	 */
	private class NewMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject newMessageJson = CalronoHelper.parseJson(intent.getStringExtra("new_message_json"));
			// Broadcasts for other accounts are ignored.
			if(!newMessageJson.optString("accountId").equals(accountJson.optString("accountId"))){
				return;
			}
			JSONObject byUserJson = newMessageJson.optJSONObject("by");

			JSONObject userConversationJson = new JSONObject();
			CalronoHelper.putSafe(userConversationJson, "user", byUserJson);
			CalronoHelper.putSafe(userConversationJson, "at", newMessageJson.optString("at"));
			CalronoHelper.putSafe(userConversationJson, "_id", newMessageJson.optString("conversation_id"));

			JSONArray messageIds = newMessageJson.optJSONArray("message_ids");
			CalronoHelper.putSafe(userConversationJson, "unread", messageIds.length());

			JSONObject messageJson = new JSONObject();
			CalronoHelper.putSafe(messageJson, "at", newMessageJson.optString("at"));
			CalronoHelper.putSafe(messageJson, "text", newMessageJson.optString("text"));
			CalronoHelper.putSafe(messageJson, "from", byUserJson.optString("_id"));
			CalronoHelper.putSafe(messageJson, "to", accountJson.optString("userId"));
			CalronoHelper.putSafe(messageJson, "conversation_id", newMessageJson.optString("conversation_id"));
			CalronoHelper.putSafe(messageJson, "_id", messageIds.optString(messageIds.length() - 1));

			CalronoHelper.putSafe(userConversationJson, "message", messageJson);

			upsertMessage(userConversationJson, true);
		}
	}

	/**
	 * The broadcast already carries a full conversation entry; merging it with updateUnread set to
	 * false leaves it with no unread messages.
	 */
	private class ConversationBackReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String latestMessageJsonStr = intent.getStringExtra("latest_message_json");
			JSONObject latestMessageJson = CalronoHelper.parseJson(latestMessageJsonStr);
			if (!latestMessageJson.optString("accountId").equals(accountJson.optString("accountId"))) {
				return;
			}
			upsertMessage(latestMessageJson, false);
		}
	}

	/**
	 * Handles only the inbox request type. The spinner stops even on a null response, but the list
	 * is replaced only when a conversations array arrives, and that list is then cached.
	 */
	private class InboxResponseHandler implements ResponseListener {
		@Override
		public void onResponse(JSONObject responseJson, String requestType) {
			JSONObject resultJson = null;
			if (responseJson != null) {
				resultJson = responseJson.optJSONObject("result");
			}
			switch(requestType){
				case "messages inbox request":
					swipeRefresh.setRefreshing(false);
					if(resultJson != null) {
						JSONArray conversations = resultJson.optJSONArray("conversations");
						if (conversations != null) {
							messageAdapter.setItems(CalronoHelper.toList(conversations));
							updateList(true);
							saveMessagesInBackground();
						}
					}
					break;
			}
		}
	}

	/**
	 * Runs on a background thread; the result is posted to the UI thread because the adapter is
	 * changed there.
	 */
	private void loadMessagesFromRepository(){
		ArrayList messages = messageRepository.getInboxCache();
		rootView.post(() -> onMessagesLoaded(messages));
	}

	private void saveMessagesToRepository(ArrayList<JSONObject> items){
		messageRepository.replaceInboxCache(items);
	}

	private void setupFab(){
		fab.setOnClickListener(v -> {
			openSelectUser(v);
		});
	}

	private void loadMessagesInBackground(){
		new Thread(this::loadMessagesFromRepository).start();
	}

	/**
	 * The flag only decides whether the empty-state view is re-checked; the adapter is always
	 * notified and the unread total recomputed.
	 */
	private void updateList(boolean changeUnreadTotal){
		if(changeUnreadTotal){
			if(messageAdapter.getItemCount() == 0){
				emptyListView.setVisibility(View.VISIBLE);
			}else{
				emptyListView.setVisibility(View.GONE);
			}
		}
		messageAdapter.notifyDataSetChanged();
		messageAdapter.updateUnreadTotal();
	}

	private void saveMessagesInBackground(){
		// A copy, as the list changes on the UI thread while the thread writes it.
		ArrayList<JSONObject> items = new ArrayList<>(messageAdapter.getItems());
		new Thread(() -> saveMessagesToRepository(items)).start();
	}

	/**
	 * The request type string must match the case in InboxResponseHandler, or the response is
	 * ignored.
	 */
	private void fetchInbox(){
		ResponseListener inboxResponseHandler = new InboxResponseHandler();
		String url = PendingMessageSender.CONVERSATIONS_URL;
		JSONObject dataJson = new JSONObject();
		CalronoHelper.putSafe(dataJson, AppConstants.userIdKey, accountJson.optString("userId"));
		new SendMessageTask(context, url, dataJson, "messages inbox request", inboxResponseHandler, true, accountJson.optString("accountId")).execute();
	}

	/**
	 * Sends two broadcasts with fixed actions, once per onCreate.
	 */
	private void sendHeartbeatBroadcasts(){
		Intent gtalkHeartbeat = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
		Intent mcsHeartbeat = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
		context.sendBroadcast(gtalkHeartbeat);
		context.sendBroadcast(mcsHeartbeat);
	}

	/**
	 * Merges one conversation into the list by its _id. If the stored entry's latest message has
	 * the same id, only its unread count is set to 0 and it keeps its position. Otherwise the new
	 * unread count is added to the old one (or set to 0 when updateUnread is false), the old entry
	 * is removed and the new one is inserted at position 0; for example, 2 stored plus 3 new gives
	 * 5. A conversation not yet in the list is inserted at the top.
	 */
	private void upsertMessage(JSONObject userConversationJson, boolean updateUnread){
		// Null when _id is missing, so no stored entry can match.
		String idToRemove = userConversationJson.optString("_id", null);
		for(int i=0; i<messageAdapter.getItemCount(); i++){
			JSONObject iterItem = messageAdapter.getItem(i);
			String iterId = iterItem.optString("_id");
			if(iterId.equals(idToRemove)){
				/** Update unread back to 0. **/
				JSONObject messageJsonToCompare = iterItem.optJSONObject("message");
				JSONObject receivedMessageJson = userConversationJson.optJSONObject("message");
				String messageIdToCompare = messageJsonToCompare.optString("_id");
				String receivedMessageId = receivedMessageJson.optString("_id");
				if(messageIdToCompare.equals(receivedMessageId)){
					CalronoHelper.putSafe(iterItem, "unread", 0);
					updateList(true);
					return;
				}
				if(updateUnread){
					int oldUnread = iterItem.optInt("unread", 0);
					CalronoHelper.putSafe(userConversationJson, "unread", oldUnread + userConversationJson.optInt("unread"));
				}else{
					CalronoHelper.putSafe(userConversationJson, "unread", 0);
				}
				messageAdapter.removeItem(i);
				break;
			}
		}
		messageAdapter.addItem(0, userConversationJson);
		updateList(true);
	}

	/** Lifecycle methods. **/

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			accountJson = new JSONObject(getArguments().getString("account"));
		}catch(JSONException e){
			e.printStackTrace();
		}
		context = getContext();
		sendHeartbeatBroadcasts();
		messageRepository = AppDatabase.getInstance(context.getApplicationContext());

		newMessageReceiver = new NewMessageReceiver();
		newMessageFilter = new IntentFilter();
		// Registered only between onResume and onPause.
		newMessageFilter.addAction("new_message_notification_action");

		conversationBackReceiver = new ConversationBackReceiver();
		conversationBackFilter = new IntentFilter();
		conversationBackFilter.addAction("conversation_back_click_action");
		// Registered for the fragment's whole life, so returning from a conversation updates the
		// list even while this fragment is paused.
		AppUtils.registerNotExported(context, conversationBackReceiver, conversationBackFilter);

		networkReceiver = new NetworkStateReceiver(getActivity(), R.id.root_layout, null);
		networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_message_inbox, container, false);
			fab = rootView.findViewById(R.id.fab_btn);
			inboxList = rootView.findViewById(R.id.inbox_list);
			swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
			emptyListView = rootView.findViewById(R.id.empty_list_msg);
			fab.hide();
			inboxList.setLayoutManager(new LinearLayoutManager(context));
			messageAdapter = new InboxAdapter(context, accountJson);
			inboxList.setAdapter(messageAdapter);
			swipeRefresh.setColorSchemeResources(R.color.swipe_refresh);
			// Posted so the first refresh runs once the view is attached, which lets the spinner
			// show.
			swipeRefresh.post(this::startRefresh);
			// Draws the still-empty adapter before any data arrives.
			updateList(false);
			setupFab();
			if(getActivity() instanceof CalronoLandingFragmentActivity) {
				inboxList.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
						super.onScrolled(recyclerView, dx, dy);
						// Shows the host's shadow whenever the list is scrolled away from the top.
						if (recyclerView.canScrollVertically(-1)) {
							((CalronoLandingFragmentActivity) getActivity()).fakeShadow.setVisibility(View.VISIBLE);
						} else {
							((CalronoLandingFragmentActivity) getActivity()).fakeShadow.setVisibility(View.GONE);
						}
					}
				});
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Pairs with the registration made in onCreate.
			context.unregisterReceiver(conversationBackReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		try{
			// Both receivers follow the resumed period and pair with the registrations in
			// onResume.
			context.unregisterReceiver(networkReceiver);
			context.unregisterReceiver(newMessageReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		context.registerReceiver(networkReceiver, networkFilter);
		AppUtils.registerNotExported(context, newMessageReceiver, newMessageFilter);
	}
}
