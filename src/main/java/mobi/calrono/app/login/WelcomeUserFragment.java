/*
 * Shows a welcome line with the account's name, then after a short pause starts the landing page
 * and closes the sign-in activity. Both steps read accountDetails from the hosting
 * CalronoLoginActivity.
 */
package mobi.calrono.app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.CalronoLoginActivity;

/**
 * Last page of the sign-in: greets the user of the chosen account, then opens its landing page in
 * a new task.
 */
public class WelcomeUserFragment extends Fragment {

    private void openLandingPage() {
        CalronoLoginActivity activity = (CalronoLoginActivity) getActivity();
        // The delayed call can run after the fragment has left its activity. getActivity is then
        // null and nothing opens.
        if (activity == null) return;
        Intent intent = new Intent(activity, CalronoLandingFragmentActivity.class);
        if (activity.accountDetails != null) {
            intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
        }
        intent.putExtra("calronoLandingPage", true);
        // NEW_TASK with CLEAR_TASK drops the sign-in screens from the back stack, so Back from the
        // landing page does not lead to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        activity.finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_user, container, false);
        CalronoLoginActivity activity = (CalronoLoginActivity) getActivity();
        // Without account details the greeting gets an empty name.
        String name = activity.accountDetails == null ? "" : activity.accountDetails.optString("name");
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.welcome_user, name));
        // The landing page opens 1500 ms after the view is created.
        view.postDelayed(this::openLandingPage, 1500);
        return view;
    }
}
