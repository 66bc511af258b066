/*
 * Sends one multipart POST per execution and routes the parsed JSON reply by the task's URLType on
 * the UI thread. Callers configure it through setters or the (Activity, URLType) constructor and
 * call execute(url, bulkData). doInBackground stores both values so copy() and retry() can replay
 * them on a fresh task, as an AsyncTask runs only once. Failures yield a null result with the
 * cause in lastError. onPostExecute shows an error toast, passes a token-invalid reply with a copy
 * of this task to SimpleMTokenHandler, or dispatches it to handlers that sync apps, clear offline
 * records, fill options, save files or check the version.
 */
package mobi.calrono.app.httphelpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.NetworkChangeReceiver;
import mobi.calrono.app.PlayMedItemActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.base.RepositoryProvider;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.multipart.FormPartsWriter;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.StreamUtils;
import mobi.calrono.app.helpers.URLType;
import mobi.calrono.app.util.NetworkRequestHeaders;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class ServerRequestTask extends AsyncTask<String, Void, String> implements RetryableRequest {

	/**
	 * Kept per instance. The toast in onPostExecute shows the error that this task stored.
	 */
	private BACKGROUNDERROR lastError;
	/**
	 * There is no entry for UNKNOWN_ERROR, so for that error, or when none was recorded,
	 * onPostExecute falls back to the err_fetching_data string.
	 */
	private static Map<BACKGROUNDERROR, String> errorMessages = new HashMap<BACKGROUNDERROR, String>();

	static {
		errorMessages.put(BACKGROUNDERROR.CONNECTION_TIMEOUT, "Connection timeout");
		errorMessages.put(BACKGROUNDERROR.UNKNOWN_HOST,"Internet not avaliable");
		errorMessages.put(BACKGROUNDERROR.SOCKET_TIMEOUT,"Timeout");
	}
	
	/**
	 * activity is null when the task is built with the no-argument constructor and only setContext
	 * is called; several handlers skip their UI work when it is null.
	 */
	private Activity activity;
	private Context context;
	private URLType urlType;
	private JSONObject requestJson;
	private String requestData;
	private String url;
	private String accountId;
	private ImageView imageView;
	private JSONArray optionsArray;
	private ProgressDialog progressDialog;
	private RelativeLayout layout;
	private boolean dismissOnFinish;
	/**
	 * Filled per offline-records request so each appId's StageRecord is looked up only once;
	 * appendOfflineRecords replaces it on every call.
	 */
	private HashMap<String, StageRecord> appRecordCache;
	private boolean offlineMode;
	private StageRecord currentApp;

	private SimpleMTokenHandler mtokenHandler = new SimpleMTokenHandler();
	
	/**
	 * Copies each reply option into optionsArray at the same index, then broadcasts that the
	 * options arrived.
	 */
	private void loadOptions(JSONObject serverResponse) {
		JSONArray recordsArray = CalronoHelper.optJsonArray(serverResponse,
				"options");
		for (int i = 0; i < recordsArray.length(); i++) {
			JSONObject options = recordsArray.optJSONObject(i);
			CalronoHelper.setArrayAt(getOptionsArray(),options, i);
		}
		Intent intent = new Intent("my-event");
		String message = "dd options retrieved";
		intent.putExtra("message", message);
		intent.setAction("dd options retrieved");
		// The broadcast needs a context, so it is sent only when an activity is set.
		if(getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
	}
	
	/**
	 * A non-null saved version that differs from the reply's version flags a store update. For
	 * example, saved 2.1 and reply 2.2 flags it, and no saved value never does. A reply without a
	 * version reads as empty text and flags an update against any saved value.
	 */
	private void checkVersion(JSONObject serverResponse) {
		if(this.getActivity() != null) {
			String saved = (String)CalronoHelper.getVersionPref(this.getActivity());
			String current = serverResponse.optString("version");
			if(saved != null && !saved.equals(current)) {
				CalronoHelper.markPlayStoreUpdate(this.getActivity());
			}
		}
	}
	
	private void showSentToast() {
		// syncCounter is passed twice, once to choose the plural form and once as the format
		// argument, so a value of 3 picks the plural wording showing 3.
		if (CalronoHelper.syncCounter > 0) {
			Intent intent = new Intent("my-event");
			String byReplacingMentions = this.getBaseContext()
					.getResources()
					.getQuantityString(R.plurals.toast_records_successfully_sent,
							CalronoHelper.syncCounter,
							CalronoHelper.syncCounter);
			intent.putExtra("message", byReplacingMentions);
			intent.setAction("showReportSendMessage");
			if (this.getBaseContext() != null) {
				LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(intent);
			}
		}
	}

	private void dispatchResponse(final JSONObject serverResponse) {
		switch (getUrlType()) {
			case SYNC_APPS:
				syncApps(serverResponse);
				break;
			case SEND_OFFLINE_RECORDS:
				clearOfflineRecords(serverResponse);
				break;
			case FETCH_DROP_DOWN_OPTIONS:
				handleDropDown(serverResponse);
				break;
			case GET_ORIGINAL_MEDIA_CONTENT:
				saveOriginalMedia(serverResponse);
				break;
			case GET_USER_IMAGE:
				// The reply is handled on the UI thread, so writing the thumbnail goes to a
				// separate background task. Its onPostExecute sets the image on the UI thread only
				// when a file path came back.
				AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

					@Override
					protected String doInBackground(String... params) {
						Log.d("calrono", "doInBackground");
						String filePath = ServerRequestTask.this
								.saveUserThumbnail(serverResponse);
						return filePath;
					}

					@Override
					protected void onPostExecute(String result) {
						Log.d("calrono", "onPostExecute");
						if (result != null) {
							ImageView imageView = ServerRequestTask.this
									.getImageView();
							File imgFile = new File(result);
							imageView.setImageURI(Uri.fromFile(imgFile));
						}
					}

				};

				TaskExecutor.executeStrings(task, new String[0], true);
				break;
			case GET_CALRONO_VERSION:
				checkVersion(serverResponse);
				break;
			// Nothing is done for READ_UNREAD; any type not listed here only logs.
			case READ_UNREAD:
				break;
			default:
				Log.d("calrono", "Unexpected URL!");
		}
	}
	
	/**
	 * Returns the written file path, or null for any type other than thumbnail, a path outside the
	 * folder, a failed write, or any exception.
	 */
	private String saveUserThumbnail(JSONObject all) {
		try {
			String userId = all.optString("userId");
			String data = all.optString("image_data");
			String type = all.optString("type");
			String imageDir;
			String filePath = null;
			Boolean result;
			if ("thumbnail".equals(type)) {
				imageDir = Environment.getExternalStorageDirectory()
						+ "/Eiris/Users/Images/Thumbnails";
				File dir = new File(imageDir);
				filePath = imageDir + "/" + userId + ".jpg";
				// Rejects a userId whose canonical path leaves the thumbnails folder, such as ../x
				// resolving one level up.
				if (!isWithin(dir, new File(filePath))) {
					return null;
				}
				if (!dir.exists()) {
					dir.mkdirs();
				}
				result = writeBase64File(data, filePath);

				if (result) {
					return filePath;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
	
	/**
	 * theURLs[0] is the target URL and theURLs[1] the bulk data. Form parts for the URL type are
	 * added before the bulkData text part, and the response body is returned as a string.
	 */
	private String postRequest(String... theURLs) throws IOException{
		Log.d("calrono", theURLs[0]+"HTTP Request Data:" + (theURLs.length > 1? theURLs[1] : ""));
		MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
		mpBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		URL requestUrl = new URL(theURLs[0]);
		HttpURLConnection connection = NetworkRequestHeaders.openConnection(context, requestUrl,
				CacheStore.getString(this.context, "currentAccountId"), false);
		connection.setRequestMethod("POST");
		if(this.getUrlType() == URLType.SEND_APP_DATA) {
			appendAppData(mpBuilder);
		} else if (this.getUrlType() == URLType.SEND_OFFLINE_RECORDS) {
			// Offline records are read from the bulk data itself, so this type needs the second
			// argument.
			appendOfflineRecords(theURLs[1],mpBuilder);
		}
		// When called through doInBackground this always holds, since that method already read
		// theURLs[1].
		if(theURLs.length > 1) {
			final Charset UTF_8 = Charset.forName("utf-8");
			final ContentType CONTENT_TEXT_UTF8 = 
			        ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), UTF_8);
			mpBuilder.addTextBody("bulkData",theURLs[1],CONTENT_TEXT_UTF8);
		}
		HttpEntity httpEntity = mpBuilder.build();
		Header contentType = httpEntity.getContentType();
		// The entity's Content-Type carries the multipart boundary, so it must be set before the
		// body stream is opened; after that, request headers can no longer change.
		connection.addRequestProperty(contentType.getName(), contentType.getValue());
		try {
			OutputStream os = connection.getOutputStream();
			try {
				httpEntity.writeTo(connection.getOutputStream());
			} finally {
				os.close();
			}
			connection.connect();
			// HttpURLConnection.getInputStream throws an IOException for error status codes, so a
			// 4xx or 5xx reply reaches doInBackground as an exception rather than a body.
			return StreamUtils.readStream(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * A null reply, or one whose success is not true, shows the generic server error toast instead
	 * of loading options.
	 */
	private void handleDropDown(final JSONObject serverResponse) {
		try {
			if (serverResponse != null
					&& serverResponse.optBoolean("success")) {
				loadOptions(serverResponse);

			} else {
				showServerError();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requires the activity to be a PlayMedItemActivity; otherwise the cast throws and the catch
	 * in saveOriginalMedia swallows the exception.
	 */
	private void playAudio(String filePath) {
		Log.d("activity", "activity");
		((PlayMedItemActivity) getActivity())
				.setFilePath(filePath);
		((PlayMedItemActivity) getActivity())
				.initPlayer();
	}
	
	/**
	 * Prefers the activity over the plain context; onPostExecute uses this for the token handler's
	 * toasts and logout.
	 */
	private Context getContext() {
		return this.activity != null? this.activity : this.context;
	}

	/**
	 * Writes a base64 media reply under Media/<appId> on external storage. Image types go to
	 * Images/Original/<filename>; audio goes to Audio/<filename>.3gp and is then played.
	 */
	private void saveOriginalMedia(JSONObject all) {
		try {
			String newFileName = all.optString("filename");
			String data = all.optString("media_data");
			String type = all.optString("type");
			String appId = all.optString("appId");
			String imagesDir;
			String audioDir;
			Boolean result;
			String filePath = null;
			String audioFileName;
			File mediaRoot = new File(Environment.getExternalStorageDirectory()
					+ "/Eiris/Media");
			if ("image".equals(type)) {
				imagesDir = Environment.getExternalStorageDirectory()
						+ "/Eiris/Media/" + appId + "/Images/Original";
				File dir = new File(imagesDir);
				String imageFilePath = imagesDir + "/" + newFileName;
				// Two checks apply: appId must keep the folder under the media root, and filename
				// must keep the file inside that folder. If either fails, the reply is dropped
				// without notice.
				if (!isWithin(mediaRoot, dir) || !isWithin(dir, new File(imageFilePath))) {
					return;
				}
				if (!dir.exists()) {
					dir.mkdirs();
				}
				filePath = imageFilePath;
				result = writeBase64File(data, filePath);
				if (result) {
					onMediaSaved(filePath);
				}
			}

			if ("audio".equals(type)) {
				audioDir = Environment.getExternalStorageDirectory()
						+ "/Eiris/Media/" + appId + "/Audio";
				File audioFile = new File(audioDir);
				// Audio names get a .3gp suffix, so a filename of clip1 becomes Audio/clip1.3gp.
				audioFileName = audioDir + "/" + newFileName + ".3gp";
				if (!isWithin(mediaRoot, audioFile) || !isWithin(audioFile, new File(audioFileName))) {
					return;
				}
				if (!audioFile.exists()) {
					audioFile.mkdirs();
				}
				result = writeBase64File(data, audioFileName);
				if (result) {
					playAudio(audioFileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Toasts must be shown on the UI thread, so the call is posted there, and only when an
	 * activity exists.
	 */
	private void showServerError() {
		if (getActivity() != null) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(ServerRequestTask.this.getActivity(),
							ServerRequestTask.this.getActivity().getString(R.string.server_error_msg), Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}
	}

	private void updateIfOutdated(OfflineSyncManager obSync,
			JSONArray payload, String status, SharedPreferences.Editor sharedPrefsEditor,
			String accountId) {
		// Only a status of outdated writes the payload through the editor; any other status leaves
		// the apps as stored.
		if (status != null && status.equals("outdated")) {
			obSync.syncApps(payload, sharedPrefsEditor, accountId);
		}
	}

	/**
	 * Order matters here. The list is stored first, then the outdated payload is written into the
	 * account's prefs editor and committed, and the reload flag gets the payload count. Only then
	 * does the UI thread broadcast the update and finish the activity.
	 */
	private void syncApps(final JSONObject serverResponse) {
		OfflineSyncManager obSync = new OfflineSyncManager(getActivity());
		SharedPreferences.Editor sharedPrefsEditor;
		SharedPreferences prefs;

		try {
			storeList(obSync, serverResponse,
					CacheStore.getString(this.getActivity(), "currentAccountId"));
			String accountId;
			// Prefs come from the activity when there is one, or else from the base context, keyed
			// by the current account id in both cases.
			if (getActivity() != null) {
				accountId = CacheStore.getString(
						this.getActivity(), "currentAccountId");
				prefs = CalronoHelper.getEirisPrefs(getActivity(),
						accountId);
				sharedPrefsEditor = prefs.edit();
			} else {
				accountId = CacheStore.getString(
						this.getBaseContext(), "currentAccountId");
				prefs = CalronoHelper.getEirisPrefs(getBaseContext(),
						accountId);
				sharedPrefsEditor = prefs.edit();

			}
			JSONArray payload = CalronoHelper.optJsonArray(serverResponse,
					"payload");
			updateIfOutdated(obSync, payload,
					serverResponse.optString("status"), sharedPrefsEditor,
					accountId);
			sharedPrefsEditor.commit();
			CalronoHelper.updateReloadFlag(getActivity(),
					payload.length());
			// activeSyncCount is reset to zero both here and in the catch, so a failed sync leaves
			// no count behind.
			CalronoHelper.activeSyncCount = 0;
			this.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ServerRequestTask.this.notifyAppListUpdated();
					ServerRequestTask.this.finishActivity();
				}

			});

		} catch (Exception e) {
			CalronoHelper.activeSyncCount = 0;
			e.printStackTrace();
		}
	}

	private void storeList(final OfflineSyncManager obSync,
			final JSONObject serverResponse, final String accountId) {

		JSONArray appRecordsArray = null;
		appRecordsArray = CalronoHelper.optJsonArray(serverResponse,
				"list");

		// A reply without a list stores nothing, and the payload step in syncApps still runs.
		if (appRecordsArray != null) {
			obSync.storeApps(appRecordsArray);
		}
	}

	/**
	 * Dismisses the progress dialog, then closes the activity with the back-navigation animation.
	 */
	private void finishActivity() {
		if (this.getProgressDialog() != null) {
			this.getProgressDialog().dismiss();
		}
		if (getActivity() != null) {
			getActivity().finish();
			this.getActivity().overridePendingTransition(R.anim.activti_going_backanmi3,
					R.anim.activity_going_backanmi4);
		}

	}

	private void clearOfflineRecords(final JSONObject serverResponse) {

		String status = CalronoHelper.getStringOrNull(serverResponse,
				"status");
		try {
			// Only a Done status with a base context clears records. The clearing runs in the
			// background, and the toast and broadcast follow on the UI thread.
			if ("Done".equals(status) && this.getBaseContext() != null) {
				AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

					@Override
					protected String doInBackground(String... arg0) {
						OfflineSyncManager obSync = new OfflineSyncManager(
								ServerRequestTask.this.getBaseContext());
						obSync.clearPending();
						obSync.flushPending();
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						ServerRequestTask.this.showSentToast();
						ServerRequestTask.this.notifyOfflineCleared();
					}

				};
				// The task is registered with NetworkChangeReceiver before it starts.
				NetworkChangeReceiver.addTask(task);
				TaskExecutor.executeStrings(task, new String[0], true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("calrono", "Error while executing clearOfflineRecords");
		}

	}

	/**
	 * Looks up the StageRecord for each record's appId once per request, so three records of app A
	 * and one of app B cost two lookups. It then writes that record's payLoad as form parts
	 * against the converted definition.
	 */
	private void appendAppRecord(MultipartEntityBuilder mpBuilder, JSONObject appRecordWrapper) {
		JSONObject appRecord = appRecordWrapper.optJSONObject("appRecord");
    	JSONObject payLoad = appRecord.optJSONObject("payLoad");
    	String appId = appRecord.optString("appId");
    	StageRecord appAtStageVersion = appRecordCache.get(appId);
    	if(appAtStageVersion == null) {
    		OfflineSyncManager offlineSyncManager = new OfflineSyncManager(this.context);
    		appAtStageVersion = offlineSyncManager.findApp(appId,CacheStore.getString(context,"currentAccountId"));
    		appRecordCache.put(appId, appAtStageVersion);
    	}
    	FormPartsWriter.addFormParts(payLoad, appAtStageVersion.getConverted(),mpBuilder, this.getBaseContext());
	}
	
	private void appendOfflineRecords(String bulkData, MultipartEntityBuilder mpBuilder) {
		appRecordCache = new HashMap<String, StageRecord>();
        // The bulk data's appRecord field holds the array as JSON text, so it is parsed a second
        // time.
        JSONArray array = CalronoHelper.parseJsonArray(CalronoHelper.parseJson(bulkData).optString("appRecord"));
        for(int i = 0; i < array.length(); i++) {
        	appendAppRecord(mpBuilder, array.optJSONObject(i));
        }
	}
	
	/**
	 * Adds parts only when requestJson has a payLoad; the activity must implement
	 * RepositoryProvider, and its repository is kept in currentApp.
	 */
	private void appendAppData(MultipartEntityBuilder mpBuilder) {
		JSONObject payLoad = this.requestJson.optJSONObject("payLoad");
		if(payLoad != null) {
			currentApp = ((RepositoryProvider)this.activity).getRepository();
			FormPartsWriter.addFormParts(payLoad, currentApp.getConverted(), mpBuilder, this.activity);
		}
	}
	
	/**
	 * Appending the separator stops a sibling with a shared prefix from passing, so base /a/b
	 * rejects /a/bc/x; the base itself does not count as within.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns false when the file cannot be opened, written or flushed; a failing close is only
	 * logged and the method still returns true. Invalid base64 makes decode throw, and both
	 * callers catch that.
	 */
	private Boolean writeBase64File(String data, String filePath) {
		byte[] fileContent = Base64.decode(data, Base64.DEFAULT);
		File newFile = new File(filePath);

		FileOutputStream fos;

		try {
			fos = new FileOutputStream(newFile);
			try {
				try {
					fos.write(fileContent);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

				try {
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	

	private void notifyOfflineCleared() {
		Intent intent = new Intent("my-event");
		String message = "clear offline records";
		intent.putExtra("message", message);
		intent.setAction("clearOfflineDisplayRecords");
		if(this.getBaseContext() != null) {
			LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(intent);
		}
	}
	
	private void notifyAppListUpdated() {
		if(this.getBaseContext() != null) {
			Intent intent = new Intent("update-app-list");
			String message = "app-updated";
			intent.putExtra("message", message);
			intent.setAction("update-app-list");
			LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(intent);
		}
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
	}

	private void onMediaSaved(String filePath) {

	}
	
	/**
	 * Checks run in this order: a null result shows the mapped error toast and hides the progress
	 * UI, and the literal Server Error body shows a generic toast. A token-invalid reply goes to
	 * the token handler, and anything else is dispatched. Any exception is logged and dropped.
	 */
	@Override
	protected void onPostExecute(String serverResponse) {
		try {
			if(serverResponse == null){
				if(activity != null) {
					// The lookup finds nothing when lastError is null or UNKNOWN_ERROR, which
					// gives the generic err_fetching_data text.
					String message = errorMessages.get(lastError);
					if (message == null) {
						message = activity.getString(R.string.err_fetching_data);
					}
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
				Log.e("calrono", "null response from HttpAsyncTask!");
				if (this.getProgressDialog() != null) {
					this.getProgressDialog().dismiss();
				}
				if (this.getLayout() != null) {
					this.getLayout().setVisibility(
							View.GONE);
				}
				return;
			} 
			
			Log.d("calrono","Server Response for --" + this.getUrlType() + "-- is ->" +serverResponse);
			if("Server Error".equals(serverResponse)) {
				if(this.getActivity() != null) {
					Toast.makeText(this.getActivity(), R.string.err_fetching_data, Toast.LENGTH_SHORT).show();
				} 
				
				return;
				
			}
			
			JSONObject all = CalronoHelper.parseJson(serverResponse);
			
			if(CalronoHelper.isTokenInvalid(all)) {
				// A copy is passed because this task has already run; the handler may renew the
				// token and then retry that copy.
				this.mtokenHandler.handle(this.getContext(), this.copy(), all);
			} else {
				dispatchResponse(all);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void setActivity(Activity activity) {
		this.activity = activity;
	}

	protected void setContext(Context context) {
		this.context = context;
	}
	
	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}	
	
	
	protected void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
	protected void setRequestJson(JSONObject requestJson) {
		this.requestJson = requestJson;
	}
	protected void setOptionsArray(JSONArray optionsArray) {
		this.optionsArray = optionsArray;
	}
	protected void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	protected void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}
	protected void setDismissOnFinish(boolean dismissOnFinish) {
		this.dismissOnFinish = dismissOnFinish;
	}
	protected void setRequestData(String data) {
		requestData = data;
	}
	protected void setUrl(String url) {
		this.url = url;
	}
	protected void setUrlType(URLType urlType) {
		this.urlType = urlType;
	}
	
	protected void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	/**
	 * Leaves every field unset; setters must supply the URL type and context before execution.
	 */
	public ServerRequestTask() {
		super();
	}
	
	/**
	 * Replays the stored URL and data on a fresh copy, so it has values only after doInBackground
	 * has recorded them.
	 */
	public void retry() {
		ServerRequestTask  task = this.copy();
		task.execute(task.getUrl(),task.getRequestData());
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getRequestData() {
		return requestData;
	}

	public AsyncTask createTask() {
		return copy();
	}
	
	/**
	 * References such as the dialog, activity, options array and request JSON are shared with the
	 * original, while lastError, appRecordCache and currentApp start empty.
	 */
	public ServerRequestTask copy() {
		ServerRequestTask task = new ServerRequestTask();
		task.setUrl(getUrl());
		task.setRequestData(getRequestData());
		task.setProgressDialog(this.progressDialog);
		task.setActivity(this.activity);
		task.setContext(this.context);
		task.setAccountId(this.accountId);
		task.setOptionsArray(this.optionsArray);
		task.setDismissOnFinish(this.dismissOnFinish);
		task.setLayout(this.layout);
		task.setUrlType(this.urlType);
		task.setRequestJson(this.requestJson);
		task.setImageView(this.imageView);
		task.setOfflineMode(this.offlineMode);
		return task;
	}



	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	/**
	 * Needs at least two arguments. The url and data are saved before the request so a later copy
	 * can replay them, and each failure type is stored in lastError before null is returned.
	 */
	@Override
	protected String doInBackground(String... theURLs) {
		try{
			this.setUrl(theURLs[0]);
			this.setRequestData(theURLs[1]);
			return postRequest(theURLs);
		}catch (SocketTimeoutException e) {
			Log.e("calrono", "SocketTimeoutException: " + e.toString());
			lastError = BACKGROUNDERROR.SOCKET_TIMEOUT;
		} catch (ConnectTimeoutException e) {
			Log.e("calrono", "ConnectTimeoutException: " + e.toString());
			lastError = BACKGROUNDERROR.CONNECTION_TIMEOUT;
		} catch (UnknownHostException e) {
			Log.e("calrono", "UnknownHostException IN ASYNC TASK: " + e.toString());
			lastError = BACKGROUNDERROR.UNKNOWN_HOST;
		} catch (Exception e) {
			Log.e("calrono", "EXCEPTION IN ASYNC TASK: " + e.toString());
			lastError = BACKGROUNDERROR.UNKNOWN_ERROR;
		}
		return null;
	}
	protected Activity getActivity() {
		return activity;
	}
	protected Context getBaseContext() {
		return context;
	}
	protected ImageView getImageView() {
		return imageView;
	}
	protected JSONArray getOptionsArray() {
		return optionsArray;
	}
	protected ProgressDialog getProgressDialog() {
		return progressDialog;
	}
	protected RelativeLayout getLayout() {
		return layout;
	}
	protected URLType getUrlType() {
		return urlType;
	}
	/**
	 * The activity serves as both the activity and the base context.
	 */
	public ServerRequestTask(Activity activity,
			URLType urlType) {
		super();
		this.setActivity(activity);
		this.setContext(activity);
		this.setUrlType(urlType) ;
	}
	
	
}
