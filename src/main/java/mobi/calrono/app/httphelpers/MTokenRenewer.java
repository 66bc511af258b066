/*
 * Renews the current account's mtoken off the UI thread, then either reruns a pending request or
 * logs the user out. Both entry points POST to <base>/mtokens/renew/ with the account id from
 * CacheStore's currentAccountId. When the reply's success flag is true, the returned mtoken is
 * written into the cached userDetails_<accountId> object. On the UI thread a successful reply
 * triggers the caller's retry, while an exception or a reply without success leads to logout.
 * renewMTokenAndRetry also persists the token through MtokenStore and takes a RetryableRequest
 * instead of a Retryable.
 */
package mobi.calrono.app.httphelpers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.calrono.app.feeds.Retryable;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.NetworkRequestHeaders;

import org.json.JSONObject;

import app.fields.MtokenStore;

public class MTokenRenewer {
	/** POSTs the renewal for the current account and returns the parsed reply; the stream and connection are closed either way. */
	private static JSONObject postRenewal(Context context) throws Exception {
		// TextUtils.join puts slashes between the parts and a trailing slash is appended, so a
		// base of <base> yields <base>/mtokens/renew/.
		String tokenRenewUrl = TextUtils.join("/",new String[]{AppConstants.baseUrlNoSlash,"mtokens","renew"}) + "/";
		
		URL url = new URL(tokenRenewUrl);
		Log.d("calrono", "mtoken renew request");
		HttpURLConnection connection = NetworkRequestHeaders.openConnection(context, url, CacheStore.getString(context,"currentAccountId"), false);
		try {
			connection.setRequestMethod("POST");
			connection.connect();
			InputStream in = connection.getInputStream();
			try {
				return CalronoHelper.parseStreamJson(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	public static void renewMToken(final Context context, final Retryable retryable) {
		AsyncTask<Void,Void,JSONObject> task = new AsyncTask<Void,Void,JSONObject>(){


			@Override
			protected JSONObject doInBackground(Void... values) {
				Log.d("calrono","Async doInBackground");
				JSONObject json;
				try{
					json = postRenewal(context);
					// optBoolean yields false when success is missing or not a boolean, so such a
					// reply falls through to the errorJson result.
					if(json.optBoolean("success")) {
						updateMToken(json.optString("mtoken"));
						return json;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				return CalronoHelper.errorJson();
			}



			@Override
			protected void onPostExecute(JSONObject result) {
				// Runs on the UI thread after doInBackground; only a true success flag reruns the
				// request, and anything else logs the user out.
				if(result.optBoolean("success")) {
					retryable.retry();
				} else {
					CalronoHelper.logout(context);
				}
			}



			private void updateMToken(String mtoken) {
				Log.d("calrono","mtoken updateMToken called");
				// Read-modify-write of the cached user details; the account id is looked up again
				// for both the read key and the write key.
				JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + CacheStore.getString(context,"currentAccountId"));
				CalronoHelper.putSafe(userDetails, "mtoken", mtoken);
				CacheStore.put(context, "userDetails_"+ CacheStore.getString(context,"currentAccountId"), userDetails);
			}
			
		}; 
		
		task.execute();
	}
	/**
	 * Package-private entry used by SimpleMTokenHandler; the request is rerun through its own
	 * retry, which for ServerRequestTask executes a fresh copy.
	 */
	static void renewMTokenAndRetry(final Context context, final RetryableRequest request) {
		AsyncTask<Void,Void,JSONObject> task = new AsyncTask<Void,Void,JSONObject>(){


			private void updateMToken(String mtoken) {
				Log.d("calrono","mtoken updateMToken called");
				JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + CacheStore.getString(context,"currentAccountId"));
				CalronoHelper.putSafe(userDetails, "mtoken", mtoken);
				CacheStore.put(context, "userDetails_"+ CacheStore.getString(context,"currentAccountId"), userDetails);
				// Unlike renewMToken, the new token is also saved through MtokenStore for the
				// current account.
				MtokenStore.saveMtoken(context, CacheStore.getString(context,"currentAccountId"), mtoken);
			}

			
			@Override
			protected JSONObject doInBackground(Void... values) {
				Log.d("calrono","Async doInBackground");
				JSONObject json;
				try{
					json = postRenewal(context);
					if(json.optBoolean("success")) {
						updateMToken(json.optString("mtoken"));
						return json;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				return CalronoHelper.errorJson();
			}



			@Override
			protected void onPostExecute(JSONObject result) {
				if(result.optBoolean("success")) {
					request.retry();
				} else {
					CalronoHelper.logout(context);
				}
			}

			
		}; 
		
		task.execute();
	}
}
