/*
 * Builds the About screen from its layout, wires the toolbar's navigation button to close the
 * screen, and appends the installed version name to the version label.
 */
package mobi.calrono.app.landing;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

/**
 * The About page of the More tab: the app's name and installed version.
 */
public class CalronoAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_about);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle(R.string.about);
        toolbar.setNavigationOnClickListener(v -> finish());
        TextView aboutVersion = findViewById(R.id.about_version);
        // The label's string and the version name are joined with a single space between them.
        aboutVersion.setText(getString(R.string.about_version) + " " + CalronoHelper.getAppVersionName(this));
    }

    @Override
    public String getScreenName() {
        return "about";
    }
}
