/*
 * Hosts the login flow in one container, R.id.layout, swapping fragments into it for the login
 * page, an SSO verification page and an OTP page. onCreate sets up the toolbar and theme, then,
 * only on a fresh start, checks the launching URI for an SSO token to choose the first fragment.
 * The public show methods let the hosted fragments move between pages, with shared-element
 * transitions on API 21 and above. requestInstanceToken checks Play Services and, when available,
 * fetches a Firebase instance token that is saved and registered through MyGcmListenerService.
 */
package mobi.calrono.app.landing;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.gcm.MyGcmListenerService;
import mobi.calrono.app.login.LoginVerifiedFragment;
import mobi.calrono.app.sso.SsoRepository;
import mobi.calrono.app.sso.SsoSessionHolder;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.TealTheme;

import org.json.JSONArray;

public class CalronoLoginActivity extends BaseActivity {

    TealTheme presenter;
    ToolbarStyler toolbarController;

    public Toolbar toolbar;
    public JSONArray jsonItems;

    /**
     * Returns true only when Play Services report SUCCESS; a user-resolvable problem shows the
     * system error dialog with request code 1, any other problem finishes this activity, and both
     * return false.
     */
    private boolean checkPlayServices(){

        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        int resultCode =
                apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode))
                apiAvailability.getErrorDialog(this, resultCode, 1).show();
            else
                finish();
            return false;
        }
        return true;
    }

    /**
     * A failed task or a null result is dropped silently; otherwise the token is saved first and
     * then passed to both registration calls.
     */
    private void onInstanceIdResult(Task<com.google.firebase.iid.InstanceIdResult> task) {
        if (task.isSuccessful()) {
            com.google.firebase.iid.InstanceIdResult result = task.getResult();
            if(result!=null) {
                String token = result.getToken();
                MyGcmListenerService.saveGcmToken(getApplicationContext(), token);
                MyGcmListenerService.registerGcmToken(getApplicationContext(), token);
                MyGcmListenerService.registerFcmToken(getApplicationContext(), token);
            }
        }
    }

    /**
     * When the launch URI carries an SSO token, the verification fragment gets isSSO true, the
     * session token and type "sso"; otherwise the normal login page is shown.
     */
    private void handleSsoIntent() {
        if (SsoRepository.Companion.hasToken(getIntent().getData())) {
            SsoSessionHolder sessionToken = SsoRepository.Companion.parseToken(getIntent().getData());

            Fragment verifyLogin = new LoginVerifiedFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSSO", true);
            bundle.putString("token", sessionToken.getSessionToken());
            bundle.putString("type", "sso");
            verifyLogin.setArguments(bundle);
            showFragment(verifyLogin);
        } else {
            showAppPage();
        }
    }

    /**
     * Uses the toolbar field, so it must run after onCreate assigns toolbar; the theme's surface
     * colour also sets the status bar style.
     */
    public void setupPresenter() {
        presenter = new TealTheme(getApplicationContext());
        toolbarController = new ToolbarStyler(toolbar, presenter);
        applyStatusBarStyle(presenter.surfaceColor);
    }

    public void requestInstanceToken() {
        Log.d("calrono", getString(R.string.checking_play_services));
        if (checkPlayServices()){
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(this::onInstanceIdResult);
        }
    }

    /**
     * Replaces the container content without adding to the back stack, so back leaves the activity
     * rather than returning to the previous fragment.
     */
    public void showFragment(Fragment fragmentContainer) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.activity_going_forward_anim, R.anim.activity_going_backward_anim);
        fragmentTransaction.replace(R.id.layout, fragmentContainer);

        fragmentTransaction.commit();

    }

    /**
     * Below API 21 the four views are ignored and only the custom slide animations apply.
     */
    public void showFragmentWithTransitions(Fragment fragment, View v1, View v2, View v3, View v4){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.activity_going_forward_anim, R.anim.activity_going_backward_anim);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            ft.addSharedElement(v1, v1.getTransitionName());
            ft.addSharedElement(v2, v2.getTransitionName());
            ft.addSharedElement(v3, v3.getTransitionName());
            ft.addSharedElement(v4, v4.getTransitionName());
        }
        ft.replace(R.id.layout, fragment);
        ft.commit();
    }

    /**
     * The login page gets the tag "appPage", no custom animations and no back stack entry.
     */
    public void showAppPage(){
        Fragment loginFragment = new CalronoLoginFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layout, loginFragment, "appPage");
        ft.commit();
    }

    /**
     * Unlike the other page changes, the OTP page goes on the back stack under "otpPage", so back
     * pops to the page that opened it.
     */
    public void showOtpPage(Bundle bundle, View v){
        Fragment otpFragment = new OtpVerifyFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        otpFragment.setArguments(bundle);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            ft.addSharedElement(v, v.getTransitionName());
        }

        ft.replace(R.id.layout, otpFragment, "otpPage");
        ft.addToBackStack("otpPage");
        ft.commit();
    }

    /**
     * Closes the soft keyboard for the window that the given view is attached to.
     */
    public void hideKeypad(View view){
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_login);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        findViewById(R.id.toolbarDivider).setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        this.setupPresenter();
        // On recreation the fragment manager restores the previous fragment itself, so the SSO
        // check runs only on a fresh start to avoid replacing it.
        if (savedInstanceState == null) {
            this.handleSsoIntent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("","");
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
