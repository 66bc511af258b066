/*
 * Signs the device in to Firebase Authentication for one cached account or for all of them. For
 * each account it posts the cached email to a server endpoint and reads back a custom token and a
 * refresh token. It saves both in the "firebaseTokens" preferences and then calls
 * signInWithCustomToken. Results go through PostCallback: a server failure passes the response
 * text (or null) with its status code, and sign-in passes 102 on success or 101 on failure.
 */
package mobi.calrono.app.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.ServerRequestTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseTokenSignIn {
    public static void fetchFirebaseTokens(Context context, String accountId, PostCallback callback) {
        // The request JSON carries the email under "data" and the endpoint under "url". The email
        // is read from the cached "userDetails_<accountId>" object.
        JSONObject input = CalronoHelper.buildJson("data",
                CalronoHelper.buildJson("email", CacheStore.getJsonObject(context, "userDetails_" + accountId).optString("email")),
                "url", AppConstants.baseUrl + "projects-tasks/get-firebase-tokens-mobile/");
        ServerRequestTask serverRequestTask = new ServerRequestTask(context, (result, error) -> {
            // Sign-in proceeds only on status 200 with a body that has both a true "success" flag
            // and a "result" object. Otherwise the response goes to the callback unchanged.
            if (error == 200 && result != null) {
                if (result.optBoolean("success") && result.has("result")) {
                    signInWithTokens(result.optJSONObject("result"), context, callback);
                } else if (callback != null) {
                    callback.onResult(result.toString(), error);
                }
            } else if (callback != null) {
                callback.onResult(result != null ? result.toString() : null, error);
            }
        }, ServerRequestTask.POST, accountId);
        serverRequestTask.execute(input);
    }

    public static void signInWithTokens(JSONObject jsonObject, Context context, PostCallback callback) {
        // Tokens are saved before sign-in is tried, so they are stored even when sign-in fails.
        saveTokens(jsonObject, context);
        signInWithCustomToken(jsonObject.optString("customToken"), context, callback);
    }

    public static void signInAllAccounts(Context context, PostCallback callback) {
        JSONArray accounts = CacheStore.getJsonArray(context, "accountDetails");
        // Each account starts its own request, and they can finish in any order. The same callback
        // may therefore fire once per account. Because saveTokens writes fixed keys, the account
        // that finishes last leaves its tokens in preferences.
        for (int i = 0; i < accounts.length(); i++) {
            fetchFirebaseTokens(context, accounts.optJSONObject(i).optString("accountId"), callback);
        }
    }
    private static void saveTokens (JSONObject jsonObject, Context context){
        // apply() commits to disk in the background without blocking the caller.
        context.getSharedPreferences("firebaseTokens", Context.MODE_PRIVATE)
                .edit().putString("customToken", jsonObject.optString("customToken"))
                .putString("refreshToken", jsonObject.optString("refreshToken")).apply();
    }
    private static void signInWithCustomToken(String customToken, Context context, PostCallback callback) {
        FirebaseAuth.getInstance().signInWithCustomToken(customToken)
                .addOnCompleteListener(task -> {
                    int error;
                    String result;
                    if (task.isSuccessful()) {
                        // Sign in succeeded
                        Log.d("tag", "signInWithCustomToken:success");
                        result = "FirebaseAuth Success";
                        // 102 and 101 are this class's own outcome codes, separate from the HTTP
                        // status passed on server failures.
                        error = 102;
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w("tag", "signInWithCustomToken:failure", task.getException());
                        Toast.makeText(context, "Failed while setting up", Toast.LENGTH_SHORT).show();
                        AppUtils.reportAnomaly(context, task.getException(), CalronoHelper.buildJson("error", "FirebaseAuth Error " + task.getException().getMessage()));
                        result = "FirebaseAuth Error";
                        error = 101;
                    }
                    if (callback != null){
                        callback.onResult(result, error);
                    }
                });
    }
}
