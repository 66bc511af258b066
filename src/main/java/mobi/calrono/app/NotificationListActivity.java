package mobi.calrono.app;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Host of NotificationListAdapter, with the members the adapter reads: its layout inflater and
 * the view shown while the list is empty.
 */
public class NotificationListActivity extends AppCompatActivity {
    View emptyList;
}
