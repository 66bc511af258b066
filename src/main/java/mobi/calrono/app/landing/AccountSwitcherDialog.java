/*
 * Shows the account list as a dialog placed just below a point on screen, and switches the host
 * activity to whichever account the user taps. All input arrives in fragment arguments: "accounts"
 * as a JSON array string, "current_account", and the floats "height" and "position_y" that set the
 * vertical offset. onCreateView parses the accounts and builds an AccountAdapter whose tap
 * callback calls switchAccount. That method tells the host activity to switch, rebinds its profile
 * picture for the new account and closes the dialog.
 */
package mobi.calrono.app.landing;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSwitcherDialog extends DialogFragment{

    RecyclerView accountList;
    private JSONArray accounts;
    private AccountAdapter adapter;

    public AccountSwitcherDialog() {
        // Required empty public constructor
    }

    /**
     * Tapping the account that is already current does nothing, and the dialog stays open. index
     * is the adapter position, so it indexes the same accounts array that the adapter shows.
     */
    private void switchAccount(String currentAccountId, int index) {
        String accountId = accounts.optJSONObject(index).optString("accountId");

        if (!accountId.equals(currentAccountId)) {
            // The host must be a CalronoLandingFragmentActivity; any other activity fails this
            // cast.
            CalronoLandingFragmentActivity parentActivity =
                    (CalronoLandingFragmentActivity)Objects.requireNonNull(getActivity());
            parentActivity.switchAccount(accountId);

            JSONObject owner = FeedViewUtils.buildOwnerJson(getActivity(), accountId).optJSONObject("owner");
            FeedViewUtils.bindProfilePicOnly(parentActivity.profileSection, owner);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View accountSelectorView = inflater.inflate(R.layout.fragment_account_switcher_dialog, container);
        Window dialogWindow = getDialog().getWindow();

        accountList = accountSelectorView.findViewById(R.id.account_recyclerView);
        // TOP|LEFT gravity makes params.x and params.y offsets from the window's top-left corner,
        // so y places the dialog under the anchor. For example, height 56 and position_y 100 open
        // it at y 156.
        dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);

        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.x = 0;
        params.y = (int)(getArguments().getFloat("height") + getArguments().getFloat("position_y"));
        dialogWindow.setAttributes(params);

        String accountsString = getArguments().getString("accounts");
        String currentAccountId = getArguments().getString("current_account");

        try {
            accounts = new JSONArray(accountsString);
        } catch (JSONException e) {
            Log.d("Accounts parsing", e.getLocalizedMessage());
        }

        accountList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new AccountAdapter(accounts, (position -> {
            switchAccount(currentAccountId, position);
        }), currentAccountId);

        accountList.setAdapter(adapter);

        getDialog().setTitle(getString(R.string.choose_an_account));

        return accountSelectorView;
    }
}
