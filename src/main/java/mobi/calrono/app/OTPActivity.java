package mobi.calrono.app;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.login.OtpConfirmFragment;

/**
 * Hosts the OTP check for the number entered in AppLoadingActivity: its "phone", "country_code"
 * and "country_code_no" extras become OtpConfirmFragment's arguments.
 */
public class OTPActivity extends BaseActivity {
    /**
     * Set once the number is verified, so that back cannot return to the OTP page.
     */
    public boolean blockBack;
    private ProgressDialog progressDialog;

    public ProgressDialog getProgressDialog() {
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        return progressDialog;
    }

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.layout, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (!blockBack) super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_host);
        if (savedInstanceState == null) {
            Fragment fragment = new OtpConfirmFragment();
            fragment.setArguments(getIntent().getExtras());
            showFragment(fragment);
        }
    }

    @Override
    public String getScreenName() {
        return "otp";
    }
}
