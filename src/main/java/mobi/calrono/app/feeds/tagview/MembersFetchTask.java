/*
 * Posts the string passed to execute to the members endpoint as a multipart "bulkData" text part
 * on a background thread. It parses the JSON reply's "result" array into UserItem objects and
 * hands them to the callback on the main thread. The members field carries the list from
 * doInBackground to onPostExecute. The callback receives an empty list when the request fails, the
 * status is not 200 or the reply's "success" is not true.
 */
package mobi.calrono.app.feeds.tagview;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import mobi.calrono.app.feeds.UserItem;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.StreamUtils;
import mobi.calrono.app.util.NetworkRequestHeaders;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class MembersFetchTask extends AsyncTask<String, Void, String> {
	private String membersUrl = AppConstants.baseUrl + "feeds/members/";
	private Context context;
	private String authToken;
	private MembersCallback callback;
	/**
	 * Filled by parseMembers on the background thread and read in onPostExecute; stays null on any
	 * failure path.
	 */
	private ArrayList<UserItem> members;
	private String response;
	
	public MembersFetchTask(Context context, String authToken, String url,
							MembersCallback callback) {
		this.context = context;
		this.authToken = authToken;
		this.callback = callback;
	}

	/**
	 * A missing or non-array "result" yields an empty list. Each element becomes one UserItem in
	 * array order, and optJSONObject gives null for a non-object entry, which is passed to
	 * UserItem as is.
	 */
	private void parseMembers(JSONObject jsonObject) {
		JSONArray mList = jsonObject.optJSONArray("result");
		members = new ArrayList<>();
		if (mList != null) {
			for (int i = 0; i < mList.length(); i++) {
				members.add(new UserItem(mList.optJSONObject(i)));
			}
		}
	}

	@Override
	protected String doInBackground(String... arg) {

		// arg[0] is the payload; calling execute with no arguments throws inside the try and ends
		// like a failed request.
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(membersUrl);
			conn = NetworkRequestHeaders.openConnection(context, url, authToken, false);
			conn.setRequestMethod("POST");
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			// Plain text with an explicit UTF-8 charset, so non-ASCII characters in the payload
			// are encoded as UTF-8.
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			builder.addPart("bulkData", new StringBody(arg[0], contentType));
			final HttpEntity entity = builder.build();
			// Copies the multipart Content-Type, which carries the generated boundary, onto the
			// connection so the server can split the parts.
			conn.addRequestProperty(entity.getContentType()
					.getName(), entity.getContentType()
					.getValue());
			OutputStream os = conn.getOutputStream();
			entity.writeTo(conn.getOutputStream());
			os.close();
			conn.connect();
			inputStream = conn.getInputStream();
			// Only a 200 reply is read; any other code leaves members null.
			if (conn.getResponseCode() == 200) {
				response = StreamUtils.readStream(inputStream);
				JSONObject jRoot = CalronoHelper.parseJson(response);
				if (jRoot.optBoolean("success")) {
					parseMembers(jRoot);
				}
			}
			inputStream.close();
		} catch (Exception e) {
			// Bad URL, I/O and JSON errors are all logged and swallowed; the caller sees them only
			// as an empty list.
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Substituting an empty list means the callback never receives null.
		if (members != null) {
			callback.onMembersLoaded(members);
		} else {
			ArrayList<UserItem> userTags = new ArrayList<>();
			callback.onMembersLoaded(userTags);
		}
	}
	
	
	/**
	 * Called on the main thread, once per executed task.
	 */
	public interface MembersCallback {
		void onMembersLoaded(ArrayList<UserItem> users);
	}
	
}
