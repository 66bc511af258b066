/*
 * Lets the user choose one of their accounts after login. The accounts come from the
 * "accountDetails" argument as a JSON string and are listed through AccountsAdapter. Tapping a
 * row, after a 100 ms delay, makes that account current in CacheStore, rebuilds the activity's
 * account details, requests an instance token and moves on to WelcomeUserFragment. showError shows
 * a dialog on the UI thread if the token request throws.
 */
package mobi.calrono.app.login;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsListFragment extends Fragment {

    CalronoLoginActivity activity;
    public AccountsAdapter adapter ;
    JSONArray accounts;
    ListView listView;

    /**
     * Android needs a public no-argument constructor to recreate the fragment.
     */
    public AccountsListFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accounts_list, container, false);
        activity = (CalronoLoginActivity) getActivity();

        accounts = CalronoHelper.parseJsonArray(this.getArguments().getString("accountDetails"));

        listView = view.findViewById(R.id.accountList);

        adapter = new AccountsAdapter(getActivity().getApplicationContext(),accounts);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Posted to the list view, so run executes on the UI thread.
                listView.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        JSONObject accountObject = accounts.optJSONObject(position);

                        String accountId = accountObject.optString("accountId");
                        // Copies the user details cached under "userDetails_" + accountId into the
                        // active user details, then stores the account id as current, before
                        // buildAccountJson runs.
                        CacheStore.putUserDetails(activity,
                                CacheStore.getJsonObject(activity, "userDetails_" + accountId));
                        CacheStore.put(activity, "currentAccountId", accountId);
                        activity.accountDetails = CalronoHelper.buildAccountJson(activity,accountId );
                        try {
                            Log.d("sampleapp", getString(R.string.user_verified_msg));
                            // If this throws, the message is shown in a dialog, but the welcome
                            // screen is still opened afterwards.
                            activity.requestInstanceToken();
                        } catch (Exception e) {
                            showError(e.getMessage());
                        }
                        final Fragment fragment = new WelcomeUserFragment();
                        activity.showFragment(fragment);
                    }
                },100);
            }
        });
        return view;
    }
    /**
     * Safe to call from any thread, because the dialog work is moved onto the UI thread.
     */
    public void showError(final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View msgView = LayoutInflater.from(activity).inflate(R.layout.custum_dialog,null);
                final TextView msg = msgView.findViewById(R.id.errormsg);
                msg.setText(message);

                final AlertDialog dialog = new AlertDialog.Builder(
                        activity).create();
                dialog.setView(msgView);
                dialog.setInverseBackgroundForced(true);

                msgView.findViewById(R.id.okbtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                // After show() the dialog has attached msgView to its container. Clearing that
                // container's padding and background leaves only the custom layout visible.
                ViewGroup relativeLayout = (ViewGroup)msgView.getParent();
                relativeLayout.setPadding(0, 0, 0, 0);
                relativeLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }
}
