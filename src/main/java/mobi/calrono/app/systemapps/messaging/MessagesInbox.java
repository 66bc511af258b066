/*
 * Shows the messages inbox screen. onCreate inflates the layout, makes the toolbar the action bar,
 * styles it through ToolbarStyler with a GreyTheme, and then puts a MessageInboxFragment into the
 * holder view. The fragment gets the inherited account details as a JSON string. The search menu
 * item opens SelectUserToMessage with the same account details. setupToolbar must run before
 * setupAppBar, because the styler is built from the toolbar field, which is null until
 * setupToolbar assigns it.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreyTheme;

public class MessagesInbox extends BaseActivity {
    private InboxReceiver receiver;
    private Toolbar toolbar;
    public GreyTheme helper;

    public MessagesInbox() {
        new ArrayList<>();
    }

    /**
     * The action bar's own title is hidden; setupAppBar sets the visible title through the styler
     * instead.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void showInboxFragment() {
        MessageInboxFragment fragment = new MessageInboxFragment();
        Bundle args = new Bundle();
        // The account goes to the fragment as a string under "account", so the fragment has to
        // parse it back into JSON.
        args.putString("account", accountDetails.toString());
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace leaves only this fragment in the holder.
        transaction.replace(R.id.holder, fragment);
        transaction.commit();
    }

    /**
     * Its onReceive does nothing.
     */
    private class InboxReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.messagesModule;
    }

    public void setupAppBar() {
        helper = new GreyTheme(this);
        contentHelper = new ToolbarStyler(toolbar, helper);
        getContentHelper().setTitle((getString(R.string.messages_app_name)));
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_back));
        getContentHelper().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The status bar takes the theme's surface colour. On API 23 and above the
        // light-status-bar flag switches to dark icons so they stay visible on that colour.
        applyStatusBarStyle(helper.surfaceColor);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_inbox);
        setupToolbar();
        setupAppBar();
        showInboxFragment();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is caught and printed, so teardown still completes.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.msg_inbox_menu, menu);
        // Styling relies on contentHelper, which setupAppBar has already assigned during onCreate.
        contentHelper.styleMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_search) {
            Intent searchIntent = new Intent(MessagesInbox.this, SelectUserToMessage.class);
            searchIntent.putExtra("accountDetailsDto", accountDetails.toString());
            startActivity(searchIntent);

        }

        // Every item is reported as handled, whether or not it was the search item.
        return true;
    }
}
