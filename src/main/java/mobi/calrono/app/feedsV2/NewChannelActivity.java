/*
 * Hosts a channel form fragment, passes it the "mode" and "_id" extras, and sends the back key to
 * the form's discard confirmation.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;

public class NewChannelActivity extends BaseActivity {
    ChannelFormFragment channelFragment;

    @Override
    public void onBackPressed() {
        channelFragment.confirmDiscard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_channel);
        LinearLayout holder = (LinearLayout) findViewById(R.id.holder);
        // After recreation the fragment manager still holds the form under "channel_details", so
        // the existing form is reused instead of adding a second one. Either way channelFragment
        // is set before onBackPressed can use it.
        channelFragment = (ChannelFormFragment) getSupportFragmentManager().findFragmentByTag("channel_details");
        if (channelFragment != null) {
            return;
        }
        channelFragment = new ChannelFormFragment();
        Bundle args = new Bundle();
        args.putString("mode", getIntent().getStringExtra("mode"));
        args.putString("_id", getIntent().getStringExtra("_id"));
        channelFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.holder, channelFragment, "channel_details");
        transaction.commit();
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
