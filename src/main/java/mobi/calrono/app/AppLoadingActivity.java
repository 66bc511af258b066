/*
 * Collects a phone number and country for OTP login and hands them to OTPActivity. The country
 * comes from the SIM once READ_PHONE_STATE is granted (request 103). It can also come from
 * CountryCodesListActivity (request 101), either when the user taps it or when the permission is
 * denied. countryCode and dialingCode are the shared state that both paths write and openOtpScreen
 * reads. The Continue button or the keyboard Done action validates the input, checks the network,
 * and then opens the OTP screen.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.login.CountryCodesListActivity;
import mobi.calrono.app.util.DeviceInfo;

import org.json.JSONObject;

/**
 * Activity for showing  OTP login form
 */
public class AppLoadingActivity extends BaseActivity {

    //input fields
    EditText mobileInput;

    /**
     * Shows the dialing code of the chosen country, and tapping it opens the country picker.
     */
    TextView countryCodeView;

    ImageView pickCountryButton;

    /**
     * ISO country code from the SIM or the picker. It stays empty until one is found, and
     * validateInput rejects the empty value.
     */
    String countryCode = "";

    /**
     * Dialing code that goes with countryCode, sent to OTPActivity as country_code_no.
     */
    String dialingCode = "";

    /**
     * Shared by the code label and the picker icon, so both open the same picker.
     */
    View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openCountryPicker();
        }
    };

    /**
     * Reads the SIM country at once only when the permission is already held. Otherwise the answer
     * arrives later in onRequestPermissionsResult with code 103.
     */
    private void checkPhoneStatePermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            //No phone state permission
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 103);
        } else {
            //we have phone state permission
            loadSimCountry();
        }
    }

    /**
     * A null or empty SIM country leaves the current selection untouched, so the user has to pick
     * one manually.
     */
    private void loadSimCountry() {
        String countryISO = DeviceInfo.getSimCountryCode(getApplicationContext());
        if (countryISO != null && !countryISO.equals("")) {
            countryCode = countryISO;

            dialingCode = DeviceInfo.getCountryCallingCode(countryISO);
            countryCodeView.setText(dialingCode);
        }
    }

    private void openCountryPicker() {
        Intent countryPickerIntent = new Intent(getApplicationContext(), CountryCodesListActivity.class);
        // onActivityResult checks request code 101 to read the picked country.
        startActivityForResult(countryPickerIntent, 101);
    }

    /**
     * Nothing is checked here, because both callers run validateInput and the network check first.
     */
    private void openOtpScreen() {
        Intent intent = new Intent(this, OTPActivity.class);

        intent.putExtra("phone", mobileInput.getText().toString().trim());
        intent.putExtra("country_code", countryCode);
        intent.putExtra("country_code_no", dialingCode);

        startActivity(intent);
    }

    private void setupStatusBar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { // API 21
            // change to color
            Window window = this.getWindow();

            // Lets the layout extend under the status bar, which the transparent colour below then
            // shows through.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // finally change the color
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Shows a toast for the first check that fails and returns false. The phone check runs before
     * the country check, so a bad number hides a missing country.
     */
    private boolean validateInput() {

        //check for phone
        boolean isPhone = Patterns.PHONE.matcher(mobileInput.getText().toString().trim()).matches();
        if (!isPhone) {
            Toast.makeText(getApplicationContext(), R.string.invalid_number, Toast.LENGTH_LONG).show();
            return false;
        }

        //check for country code
        if (countryCode == null || countryCode.trim().equals("")) {
            Toast.makeText(getApplicationContext(), R.string.invalid_country_code, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Accepts a picked country only when the picker returned OK with data and the JSON has a
        // non-empty country_code. A cancelled picker keeps the previous choice.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String countryJsonString = data.getStringExtra("countryJson");
                    JSONObject countryJson = AppHelper.parseJson(countryJsonString);
                    if (countryJson != null && !countryJson.optString("country_code").equals("")) {
                        countryCode = countryJson.optString("country_code");
                        // optString gives an empty string for a missing key, so dialingCode may
                        // end up empty while countryCode is set.
                        dialingCode = countryJson.optString("dialling_code");
                        countryCodeView.setText(countryJson.optString("dialling_code"));
                    }
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_otp);

        //init views
        mobileInput = findViewById(R.id.mobileNo);
        countryCodeView = findViewById(R.id.countryCode);

        RelativeLayout continueButton = findViewById(R.id.continueButton);

        pickCountryButton = findViewById(R.id.pickCountryCodeManually);

        //add country picker listener
        countryCodeView.setOnClickListener(countryClickListener);
        pickCountryButton.setOnClickListener(countryClickListener);

        // Runs after the views are bound, because loadSimCountry writes to countryCodeView.
        checkPhoneStatePermission();

        //listen for continue button
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open OTP activity
                if (validateInput()) {

                    //check for internet connectivity
                    Context context = AppLoadingActivity.this.getApplicationContext();

                    // The OTP screen opens only with a network; otherwise a toast is shown and the
                    // user stays here.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        //network available
                        openOtpScreen();
                    } else {
                        //network unavaliable
                        Toast.makeText(context, "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        //listen to action on text input
        mobileInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action submits. Other editor actions, or a failed validation, do
                // nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE && validateInput()) {
                    Context context = AppLoadingActivity.this.getApplicationContext();
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        openOtpScreen();
                    } else {
                        Toast.makeText(context, "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                    }
                }
                // Returning false leaves the event unconsumed, so the system still applies its
                // default handling of the action.
                return false;
            }
        });

        setupStatusBar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 101) {
                openOtpScreen();
            } else if (requestCode == 103) {
                //permission granted
                loadSimCountry();
            }
        } else {
            //permission denied
            //open country picker manually
            if (requestCode == 103) {
                // Without the SIM country the user must choose one, so the picker opens straight
                // away.
                openCountryPicker();
            }
        }
    }

    @Override
    public String getScreenName() {
        // Reports no screen name for this activity.
        return null;
    }
}
