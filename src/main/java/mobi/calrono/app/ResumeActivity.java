/*
 * Marks the notification from the launching intent for the cached current account, starts
 * StartActivity only when nothing else is in the task, and always finishes itself.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;

public class ResumeActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String currentAccountId = CacheStore.getString(this, "currentAccountId");
        CalronoHelper.markNotificationFromIntent(this, currentAccountId);
        // As task root, finishing would leave no earlier screen behind, so the app is started
        // fresh instead.
        if (isTaskRoot()) {
            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }


        this.finish();
    }
}
