/*
 * Shows an app-update screen that either forces the update or lets the user skip it after a
 * countdown. The "app_update_compulsory" extra picks the mode. When it is set, the skip button and
 * timer are hidden and skipEnabled stays false, so neither skip nor back closes the screen.
 * Otherwise an 11-second countdown shows the remaining seconds on the skip button and then enables
 * skipping. The update button opens the app's store listing, falling back to the web listing.
 */
package mobi.calrono.appsv2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

public class CalronoAppUpdateInfoActivity extends AppCompatActivity {
    ImageView timerImage;
    TextView skipButton, updateButton, aboutVersion;
    boolean compulsory = false;
    /**
     * Gates both the back key and the skip button; only the countdown's onFinish sets it to true.
     */
    boolean skipEnabled = false;

    @Override
    public void onBackPressed() {
        // Back is swallowed until skipping is allowed, so a compulsory update can't be dismissed
        // this way.
        if (skipEnabled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_app_update_info);
        Intent intent = getIntent();
        intent.getBooleanExtra("app_update_available", false);
        compulsory = intent.getBooleanExtra("app_update_compulsory", false);

        skipButton = findViewById(R.id.skip);
        aboutVersion = findViewById(R.id.about_version);
        updateButton = findViewById(R.id.updateBtn);
        timerImage = findViewById(R.id.timer);
        String version = CalronoHelper.getAppVersionName(this);
        String aboutText = getResources().getString(R.string.about_version) + " " + version;
        aboutVersion.setText(aboutText);

        skipEnabled = false;

        if (compulsory) {
            skipButton.setVisibility(View.INVISIBLE);
            timerImage.setVisibility(View.INVISIBLE);
            skipEnabled = false;
        } else {

            // Counts down 11000 ms with a tick each second; integer division truncates, so a tick
            // with 10998 ms left shows "10 sec".
            new CountDownTimer(11000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    skipButton.setText(millisUntilFinished / 1000 + " sec");
                }

                @Override
                public void onFinish() {
                    // Reached only in the optional case, so skipping opens up once the countdown
                    // ends.
                    skipEnabled = true;
                    timerImage.setVisibility(View.GONE);
                    skipButton.setText(R.string.app_update_skip);
                }
            }.start();
        }

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipEnabled) {
                    finish();
                }

            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market scheme is handled by an installed store app; if none can take it,
                    // ActivityNotFoundException falls back to the web listing in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

    }
}
