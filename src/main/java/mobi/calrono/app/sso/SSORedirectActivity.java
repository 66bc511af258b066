/*
 * Screen whose creation only inflates its layout; it keeps no state and reads nothing from its
 * launching intent.
 */
package mobi.calrono.app.sso;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import mobi.calrono.app.R;

public final class SSORedirectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_s_o_redirect);
        Log.v("","");

    }
}
