/*
 * Shows the host activity's login sessions in a list, with a loading spinner, an empty screen and
 * a "log out all" action. onCreateView casts the host to WebLoginSessionsActivity, builds the row
 * adapter over it and asks the host to refresh the sessions. The host is expected to call refresh
 * and showEmptyState back as results change. Logging out everywhere posts a single request with
 * session id "all", then refreshes and closes the host if its list is empty.
 */
package mobi.calrono.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class WebLoginSessionsFragment extends Fragment {


    WebLoginSessionsActivity sessionActivity;

    TextView logoutAllText;
    RelativeLayout sessionsLayout;
    public JSONArray sessions;
    TextView emptyText;
    LinearLayout emptyScreen;
    ProgressBar loadingProgress;
    TextView titleText;
    ViewGroup rootLayout;
    WebLoginSessionsAdapter sessionsAdapter;
    ListView assignList;


    private void logoutAllSessions() {
        JSONObject obj = new JSONObject();
        JSONObject logoutData = new JSONObject();
        // The user and account ids come from the host's accountDetails, not from the cache the row
        // adapter uses.
        CalronoHelper.putSafe(logoutData, "userid", sessionActivity.accountDetails.optString("userId"));
        CalronoHelper.putSafe(logoutData, "account", sessionActivity.accountDetails.optString("accountId"));
        CalronoHelper.putSafe(logoutData,"sessionid", "all");
        CalronoHelper.putSafe(obj, "url", AppConstants.baseUrl + "calrono/logout-device-info/");
        CalronoHelper.putSafe(obj, "data", logoutData);
        new PostToServerTask(sessionActivity,
                new PostCallback() {
                    @Override
                    public void onResult(String result, int statusCode) {
                        // Only an HTTP 200 status counts as success here, and the response body is
                        // not read.
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            Toast.makeText(sessionActivity, "successfully logged out", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(sessionActivity, "logout failed", Toast.LENGTH_SHORT).show();
                        }
                        // A refresh is requested whatever the outcome, so the list shows the
                        // server's view after either toast.
                        sessionActivity.refreshSessions();

                        // The check reads the host's list right after refreshSessions returns, and
                        // the host finishes only if that list is empty at this point.
                        if(sessionActivity.sessions.size()==0){
                            sessionActivity.finish();
                         }

                    }
                },2,sessionActivity.accountDetails.optString("accountId")).execute(obj);
    }

    private void applyColors() {
        logoutAllText.setTextColor(sessionActivity.theme.textColor);
        emptyText.setTextColor(sessionActivity.theme.textColor);
        rootLayout.setBackgroundColor(sessionActivity.theme.backgroundColor);
        titleText.setTextColor(sessionActivity.theme.textColor);
    }

    private void applyTypefaces() {
        titleText.setTypeface(sessionActivity.theme.fonts.getRegularFont());
        emptyText.setTypeface(sessionActivity.theme.fonts.getRegularFont());
        logoutAllText.setTypeface(sessionActivity.theme.fonts.getRegularFont());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_web_logins, container, false);
        // The host must be a WebLoginSessionsActivity, or the cast throws ClassCastException.
        sessionActivity = (WebLoginSessionsActivity) getActivity();

        sessionsAdapter = new WebLoginSessionsAdapter(sessionActivity);
        sessions = new JSONArray();

        loadingProgress = (ProgressBar) v.findViewById(R.id.loadloginsInfoProgress);
        // The spinner stays up until showEmptyState hides it, whichever state is shown.
        loadingProgress.setVisibility(View.VISIBLE);
        sessionActivity.refreshSessions();

        logoutAllText = (TextView) v.findViewById(R.id.logoutAll);
        emptyText = (TextView) v.findViewById(R.id.emptyScreenTxt);
        sessionsLayout = (RelativeLayout) v.findViewById(R.id.webLoginsLayout);
        emptyScreen = (LinearLayout) v.findViewById(R.id.emptyScreen);
        rootLayout = (ViewGroup) v.findViewById(R.id.root_layout);
        titleText = (TextView) v.findViewById(R.id.loggedInTitle);

        logoutAllText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                confirmLogoutAll(sessionActivity.getString(R.string.all_device_logout_confirmation_text));
            }
        });

        assignList = (ListView) v.findViewById(R.id.listOfLoggedAccounts);
        assignList.setAdapter(sessionsAdapter);
        // If the host already holds sessions, the new adapter is told to draw them straight away.
        if(sessionActivity.sessions.size()>0)
            sessionsAdapter.notifyDataSetChanged();

        applyTypefaces();
        applyColors();

        return v;
    }
    /**
     * Loads the sessions again, with the loading spinner shown while they load if showLoading.
     */
    void refresh(boolean showLoading) {
        if (showLoading) loadingProgress.setVisibility(View.VISIBLE);
        sessionActivity.refreshSessions();
    }

    /**
     * Toggles between the empty screen and the sessions layout. The spinner is hidden in both
     * cases, so this call ends the loading state.
     */
    void showEmptyState(boolean showEmpty) {
        if (showEmpty) {
            emptyScreen.setVisibility(View.VISIBLE);
            sessionsLayout.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);
        } else {
            emptyScreen.setVisibility(View.GONE);
            sessionsLayout.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Yes sends the log-out-all request. Cancel, or backing out with setCancelable(true), only
     * closes the dialog.
     */
    public void confirmLogoutAll(String message) {
        new AlertDialog.Builder(this.sessionActivity)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        logoutAllSessions();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //Action for "Cancel".
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create().show();
    }
}
