/*
 * Screen that only sets the email authentication layout on creation and reports a null screen name
 * to its base activity.
 */
package mobi.calrono.app.email;

import android.os.Bundle;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;

public class EmailAuthenticationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_authentication);
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
