/*
 * Screen that inflates the project health layout and overrides getScreenName with a fixed value.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.os.Bundle;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;

public class ProjectHealthActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class setup runs before the layout is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_health);
    }

    @Override
    public String getScreenName() {
        return "projects";
    }
}
