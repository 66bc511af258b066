/*
 * Handles an incoming link: it reads the id and share_id query parameters from the launching
 * intent's data, fetches the shared record over the network by share_id, and, if the server
 * reports success with a known module type, builds notification content from the result and starts
 * that content's intent. Each failure path ends in showErrorAndFinish, so the activity never stays
 * open after an error. The network result arrives in the callback after onCreate has returned, so
 * the layout with its loader stays on screen while the request runs.
 */
package mobi.calrono.app.landing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import mobi.calrono.app.R;
import mobi.calrono.app.gcm.notification.NotificationContent;
import mobi.calrono.app.gcm.notification.NotificationFactory;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;

import okhttp3.ResponseBody;
import org.json.JSONObject;

public class ApplinkActivity extends AppCompatActivity {

    /**
     * Shows the message as a long toast on the application context, which still works after this
     * activity finishes, then closes the activity.
     */
    private void showErrorAndFinish(String errorMsg){
        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_applink);
        ProgressBar loader = (ProgressBar)findViewById(R.id.loader);

        Intent intent = getIntent();
        // No intent or no data URI falls through to the generic error toast in the else branches
        // below.
        if (intent!=null) {
            Uri uri = intent.getData();
            if (uri!=null) {
                String id = uri.getQueryParameter("id");
                String share_id = uri.getQueryParameter("share_id");

                // A missing or empty id shows the error toast and finishes before any request.
                if (id==null || id.equals("")) {
                    showErrorAndFinish(getString(R.string.errorToast));
                    return;
                }
                // The id itself isn't read further; the request relies on share_id.

                RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class).fetchLink(share_id).enqueue( new Callback<ResponseBody>() {
                    @Override
                    public void onNetworkError(IOException e) {
                        showErrorAndFinish(getString(R.string.errorToast));
                    }
                    @Override
                    public void onFailure(Throwable t) {
                        showErrorAndFinish(getString(R.string.errorToast));
                    }
                    @Override
                    public void onError(String errorString) {
                        // A server-side error string is shown to the user exactly as received, not
                        // replaced by the generic message.
                        showErrorAndFinish(errorString);
                    }
                    @Override
                    public void onSuccess(ResponseBody response) {
                        // If reading or parsing the body throws, respJson becomes an empty object,
                        // so optBoolean("success") is false and the else branch shows
                        // optString("error"), which is empty for that object.
                        JSONObject respJson = null;
                        try {
                            respJson = CalronoHelper.parseJson(response.string());
                        } catch (Exception e) {
                            respJson = new JSONObject();
                        }

                        // optBoolean yields false when "success" is absent or not a boolean, so
                        // such replies take the error branch.
                        if(respJson.optBoolean("success")) {
                            JSONObject notification = respJson.optJSONObject("result");
                            String notificationType = notification.optString("type");
                            // Types not in moduleNames show the error toast and finish.
                            if (AppConstants.moduleNames.contains(notificationType)) {
                                JSONObject msg = notification.optJSONObject("message");
                                // The server's _id is put into the message as notification_id
                                // before the message goes to the factory.
                                CalronoHelper.putSafe(msg, "notification_id", notification.optString("_id"));
                                NotificationContent notificationContent = NotificationFactory.create(
                                        getApplicationContext(),
                                        msg,
                                        notificationType);
                                // A null content means the factory could not build one for this
                                // message and type, and the generic error is shown.
                                if (notificationContent != null) {
                                    Intent intent = notificationContent.getIntent();
                                    // The activity finishes before starting the target, so back
                                    // from the target does not return here; a null intent just
                                    // closes the activity with no toast.
                                    finish();
                                    if (intent!=null) startActivity(intent);
                                } else {
                                    showErrorAndFinish(getString(R.string.errorToast));
                                }
                            } else {
                                showErrorAndFinish(getString(R.string.errorToast));
                            }
                        } else {
                            showErrorAndFinish(respJson.optString("error"));
                        }
                    }
                });
            }else {
                showErrorAndFinish(getString(R.string.errorToast));
            }
        }else {
            showErrorAndFinish(getString(R.string.errorToast));
        }
    }
}
