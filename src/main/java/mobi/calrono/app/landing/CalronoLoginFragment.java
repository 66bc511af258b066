/*
 * Drives the phone-number login screen. onCreateView inflates the layout, binds views, fades in
 * the logo and then the form, asks for phone-state permission to guess the country from the SIM,
 * wires listeners, and connects a Credentials API client whose onConnected offers a phone-number
 * hint picker. On submit with the SSO switch on, the email goes to SsoRepository and the returned
 * redirect URL opens in a browser. With the switch off, the number and country are validated and
 * an OTP request is posted; on success the phone and country values go to the host activity's OTP
 * page. The country fields are shared state, set from the SIM, from the country picker result or
 * from nothing, and results come back routed by request code.
 */
package mobi.calrono.app.landing;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.gson.JsonObject;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.helpcenter.HelpCenterActivity;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.login.CountryCodesListActivity;
import mobi.calrono.app.login.LoginVerifiedFragment;
import mobi.calrono.app.sso.SsoRepository;
import mobi.calrono.app.util.DeviceInfo;
import mobi.calrono.app.util.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Serves as its own Google API client callbacks: it registers them in onCreateView and unregisters
 * them in onDestroy.
 */
public class CalronoLoginFragment extends Fragment
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Empty until a SIM lookup or picker result sets it; while it is blank, validateMobileNumber
     * blocks the OTP request.
     */
    String countryCode = "";
    /**
     * Dialling code shown in countryCodeText, stripped from hinted numbers and passed to the OTP
     * page.
     */
    String countryCodeDialing = "";
    View rootView;
    CalronoLoginActivity activity;
    ImageView submitButton;
    EditText mobileNoInput;
    EditText emailInput;
    TextView signupLink;
    TextView errorMsg;
    TextView countryCodeText;
    View logoSection;
    View loginSection;
    ProgressBar circleProgressBar;
    ProgressBar normalProgressBar;
    Switch ssoSwitch;
    View footerView;
    /**
     * Read only in onPause, where any pending submitClickRunnable is removed when a handler is
     * set.
     */
    Handler handler;
    /**
     * Clicking through performClick runs the same listener path as a real tap.
     */
    Runnable submitClickRunnable = new Runnable() {
        @Override
        public void run() {
            submitButton.performClick();
        }
    };

    /**
     * Built once in onCreateView, and only while null; onDestroy disconnects it and sets it back
     * to null.
     */
    private GoogleApiClient credentialsClient;


    /**
     * Acts only when the number left after stripping the dialling code has more than 3 characters.
     * The text filled in is the number with its dialling code stripped, e.g. "+919876543210"
     * becomes "9876543210". Clearing and then appending leaves the cursor at the end of the text.
     */
    private void fillMobileFromCredential(String fullNumber, String numberNoCC) {
        if (numberNoCC != null && numberNoCC.length() > 3) {
            mobileNoInput.setText("");
            mobileNoInput.append(numberNoCC);
        }
    }


    /**
     * Runs only when READ_PHONE_STATE is held. A non-empty SIM country sets both codes and the
     * label. An empty one clears only countryCode and leaves the dialling code and label
     * unchanged.
     */
    private void loadCountryFromSim() {
        String cc = DeviceInfo.getSimCountryCode(activity.getApplicationContext());
        if (cc != null && !cc.equals("")) {
            countryCode = cc;
            countryCodeDialing = DeviceInfo.getCountryCallingCode(countryCode);
            countryCodeText.setText(countryCodeDialing);
        } else {
            countryCode = "";
        }
    }

    /**
     * Sends the mobile text as typed, without trimming, along with the current countryCode, a
     * fixed "digits" value of 6 and the subscriber ids from DeviceInfo.
     */
    private JSONObject buildOtpRequestData() {
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "mobile", mobileNoInput.getText().toString());
        CalronoHelper.putSafe(data, "country_code", countryCode);
        CalronoHelper.putSafe(data, "mobile_os", "android");
        CalronoHelper.putSafe(data, "digits", 6);
        CalronoHelper.putSafe(data, "imsi", DeviceInfo.getSubscriberIds(activity.getApplicationContext()));
        return data;
    }

    /**
     * Handles the OK result of HelpCenterActivity (request code 10). Its SelfServiceLoginParams
     * extra is forwarded, even when null, to a new LoginVerifiedFragment shown by the host; a null
     * intent does nothing.
     */
    private void openSelfServiceLogin(Intent data) {
        if (data != null) {
            Fragment loginVerified = new LoginVerifiedFragment();
            Bundle b = new Bundle();

            b.putString("SelfServiceLoginParams", data.getStringExtra("SelfServiceLoginParams"));
            loginVerified.setArguments(b);
            activity.showFragment(loginVerified);
        }
    }

    /**
     * Only an explicit true is_signup_enabled shows the link; a missing mission or flag hides it.
     */
    private void setSignupVisibility(JSONObject mission) {
        if (mission != null &&
                mission.optBoolean("is_signup_enabled", false)) {
            signupLink.setVisibility(View.VISIBLE);
        } else {
            signupLink.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the submit button and the permission-result path. Validation failures are reported
     * in errorMsg by validateMobileNumber; with no network only a toast appears and no request is
     * sent.
     */
    private void checkNetworkAndSendOtp() {
        if (validateMobileNumber()) {
            if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                sendOtp();
            } else {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.network_not_available),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts listening for the incoming SMS before the OTP is requested. Success and failure are
     * only logged, so a failure does not stop sendOtp.
     */
    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(getContext()).startSmsRetriever();
        task.addOnSuccessListener(result -> Log.d("calrono", "SMS Retriever TASK SUCCESS"));
        task.addOnFailureListener(e -> Log.d("calrono", "SMS Retriever TASK FAILED"));
    }

    /**
     * Assumes the host activity is a CalronoLoginActivity; any other host fails with
     * ClassCastException. The signup link stays hidden until checkSignupEnabled reports it.
     */
    private void bindViews() {
        signupLink = (TextView) rootView.findViewById(R.id.signup);
        activity = ((CalronoLoginActivity) getActivity());
        submitButton = rootView.findViewById(R.id.submitBtn);
        mobileNoInput = rootView.findViewById(R.id.mobileNo);
        emailInput = rootView.findViewById(R.id.email);
        errorMsg = rootView.findViewById(R.id.errorMsg);
        countryCodeText = rootView.findViewById(R.id.countryCode);
        logoSection = rootView.findViewById(R.id.logoSection);
        loginSection = rootView.findViewById(R.id.loginSection);
        circleProgressBar = rootView.findViewById(R.id.circle_progress_bar);
        normalProgressBar = rootView.findViewById(R.id.circle_progress_bar_normal);
        ssoSwitch = rootView.findViewById(R.id.switchBtn);
        footerView = rootView.findViewById(R.id.ftView);

        signupLink.setVisibility(View.GONE);


        ImageView logo = rootView.findViewById(R.id.logo);
        ViewGroup.LayoutParams logLayoutParams = logo.getLayoutParams();
        logLayoutParams.width = CalronoHelper.dpToPx(140, getContext());
        logo.setLayoutParams(logLayoutParams);
    }

    /**
     * Returns at once without network, so the link stays hidden. Otherwise the service list is
     * fetched and the first entry of type signup decides visibility; a non-200 status, an
     * unsuccessful body or an empty list leaves the link unchanged.
     */
    private void checkSignupEnabled() {

        if (!NetworkUtils.isNetworkAvailable(getContext())) return;

        JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request, "url", ApiUrls.getServiceUrl());
        HttpRequestTask httpRequestTask = new HttpRequestTask(getContext(),
                new PostCallback() {
                    @Override
                    public void onResult(String request, int statusCode) {
                        if (statusCode == 200) {

                            JSONObject data = CalronoHelper.parseJson(request);
                            if (data.optBoolean("success")) {
                                JSONArray services = data.optJSONArray("result");
                                if (services != null && services.length() > 0) {
                                    for (int i = 0; i < services.length(); i++) {
                                        // For example, a result of
                                        // [{type:"leave"},{type:"signup",mission:{is_signup_enabled:true}}]
                                        // stops at index 1 and shows the link.
                                        if (services.optJSONObject(i).optString("type").equals("signup")) {

                                            setSignupVisibility(services.optJSONObject(i).optJSONObject("mission"));
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }
                }, 1, true);
        httpRequestTask.execute(request);

    }

    /**
     * The chosen country comes back in onActivityResult under request code 101, carried in a
     * countryJson extra.
     */
    private void openCountryPicker() {
        Intent listIntent = new Intent(activity, CountryCodesListActivity.class);
        startActivityForResult(listIntent, 101);
    }

    /**
     * Called from onConnected once the credentials client connects. The selected Credential
     * returns under request code 18. The launch is skipped when the fragment is no longer added,
     * and launch exceptions are only printed.
     */
    private void requestPhoneHint() {
        HintRequest.Builder builder = new HintRequest.Builder();
        builder.setPhoneNumberIdentifierSupported(true);
        HintRequest hintRequest = builder.build();
        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(credentialsClient, hintRequest);
        try {
            if (isAdded()) {
                startIntentSenderForResult(intent.getIntentSender(),
                        18, null, 0, 0, 0, null);
            }
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With SSO on, only the email is checked; the mobile number and country are
                // ignored.
                if (ssoSwitch.isChecked()) {
                    if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
                        Toast.makeText(getContext(), getString(R.string.invalid_sso_email), Toast.LENGTH_LONG).show();
                    } else {
                        errorMsg.setVisibility(View.GONE);
                        normalProgressBar.setVisibility(View.GONE);
                        circleProgressBar.setVisibility(View.VISIBLE);
                        activity.hideKeypad(mobileNoInput);
                        // The switch stays disabled until onChanged runs, which re-enables it
                        // whatever the response.
                        ssoSwitch.setEnabled(false);
                        SsoRepository repository = new SsoRepository(getContext());
                        repository.requestEmailLogin(emailInput.getText().toString());
                        // The observer is bound to the view lifecycle, so it stops when the view
                        // is destroyed. Each valid click creates a new repository and a new
                        // observer.
                        repository.getLoginResult().observe(getViewLifecycleOwner(), new Observer<Response<JsonObject>>() {
                            @Override
                            public void onChanged(Response<JsonObject> res) {
                                ssoSwitch.setEnabled(true);
                                normalProgressBar.setVisibility(View.VISIBLE);
                                circleProgressBar.setVisibility(View.GONE);
                                // Only a 200 whose body has a result object opens the redirect.
                                // Any other response restores the spinner and switch without a
                                // message.
                                if (res != null
                                        && res.code() == 200
                                        && res.body() != null
                                        && res.body().getAsJsonObject("result") != null) {
                                    final String redirectUrl = res.body().getAsJsonObject("result")
                                            .get("redirect")
                                            .getAsString();
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                                    // NEW_TASK lets the browser view start as its own task.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(i);
                                }
                            }
                        });
                    }

                } else {
                    checkNetworkAndSendOtp();
                }
            }
        });

        signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpCenterActivity.class);
                // An OK result under request code 10 reaches openSelfServiceLogin through
                // onActivityResult.
                startActivityForResult(intent.putExtra("signup", ""), 10);
            }
        });

        countryCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCountryPicker();
            }
        });

        // Exactly one of the email field and the footer is visible, depending on the switch.
        ssoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    emailInput.setVisibility(View.VISIBLE);
                    footerView.setVisibility(View.GONE);
                } else {
                    emailInput.setVisibility(View.GONE);
                    footerView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Shown when the OTP request returns 200 with success false and any error-code other than
     * INVALID-IMSI.
     */
    private void showInvalidNumberDialog() {
        LayoutInflater publicLayoutInflater = activity.getLayoutInflater();
        View view = publicLayoutInflater.inflate(R.layout.error_msg_invalid_number, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.error_msg_ungistered_numbe_title))
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(true);
        builder.create()
                .show();
    }


    /**
     * Removes the dialling code only as an exact prefix. For example, with "+44", "+441234567890"
     * becomes "1234567890". With an empty dialling code, or a number that does not start with it,
     * the number is returned unchanged. credential must not be null.
     */
    private String stripCountryCode(String credential) {
        String noCCNumber = "";
        if (countryCodeDialing != null && countryCodeDialing.length() > 0 &&
                credential.startsWith(countryCodeDialing)) {
            noCCNumber = credential.substring(countryCodeDialing.length());
        } else {
            noCCNumber = credential;
        }
        return noCCNumber;
    }

    /**
     * Checks the trimmed number against Patterns.PHONE first, then checks for a non-blank
     * countryCode. Each failure writes its own message and returns false. Success leaves errorMsg
     * as it was; sendOtp hides it.
     */
    private boolean validateMobileNumber() {
        boolean isValid = false;
        if (android.util.Patterns.PHONE.matcher(mobileNoInput.getText().toString().trim()).matches()) {
            if (countryCode != null && !countryCode.trim().equals("")) {
                isValid = true;
            } else {
                errorMsg.setVisibility(View.VISIBLE);
                errorMsg.setText(activity.getString(R.string.invalid_country_code));
            }
        } else {
            errorMsg.setVisibility(View.VISIBLE);
            errorMsg.setText(activity.getString(R.string.invalid_number));
        }
        return isValid;
    }

    /**
     * The logo slides up from 100 px below while fading in over 800 ms. Only when that set ends
     * does the login section become visible and fade in over another 800 ms.
     */
    private void animateLogoSection() {
        final AnimationSet animationSet = new AnimationSet(false);
        TranslateAnimation animation =
                new TranslateAnimation(0.0f, 0.0f, 100f, 0f);
        animation.setDuration(800);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(800);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(animation);

        logoSection.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loginSection.setVisibility(View.VISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(800);
                loginSection.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }


    /**
     * Request code 103 ties this to onRequestPermissionsResult. When permission is already held,
     * the SIM country loads at once.
     */
    private void requestPhoneStatePermission() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, 103);
        } else {
            // If already permitted lets get Guessed Country Code from sim
            loadCountryFromSim();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        requestPhoneHint();
    }

    /**
     * Wraps the login URL and the request data in the url/data shape given to HttpRequestTask. The
     * UI enters its busy state and the SMS retriever starts before the request is executed.
     */
    public void sendOtp() {
        JSONObject postData = new JSONObject();
        CalronoHelper.putSafe(postData, "url", ApiUrls.getLoginUrl());
        CalronoHelper.putSafe(postData, "data", buildOtpRequestData());

        errorMsg.setVisibility(View.GONE);
        normalProgressBar.setVisibility(View.GONE);
        circleProgressBar.setVisibility(View.VISIBLE);
        activity.hideKeypad(mobileNoInput);
        ssoSwitch.setEnabled(false);
        //Start SMS retriever before the otp is requested
        startSmsRetriever();

        HttpRequestTask httpRequestTask = new HttpRequestTask(activity.getApplicationContext(),
                new PostCallback() {
                    @Override
                    public void onResult(String result, int statusCode) {
                        // The response may arrive after the fragment is detached; isAdded guards
                        // all view and resource access here.
                        if (isAdded()) {
                            normalProgressBar.setVisibility(View.VISIBLE);
                            circleProgressBar.setVisibility(View.GONE);
                            ssoSwitch.setEnabled(true);

                            // A 200 with success opens the OTP page with the trimmed phone and
                            // both country values. A 200 with INVALID-IMSI shows an inline error,
                            // and any other error-code shows the dialog. A non-200 status shows a
                            // network toast.
                            if (statusCode == 200) {
                                JSONObject jsonObject = CalronoHelper.parseJson(result);
                                if (jsonObject.optBoolean("success")) {
                                    Bundle b = new Bundle();
                                    b.putString("phone", mobileNoInput.getText().toString().trim());
                                    b.putString("country_code", countryCode);
                                    b.putString("country_code_no", countryCodeDialing);
                                    activity.showOtpPage(b, rootView.findViewById(R.id.ftView));
                                } else {
                                    String errorCode = jsonObject.optString("error-code");
                                    if (errorCode.equals("INVALID-IMSI")) {
                                        // Compose and send information to crashlytics for
                                        // further debugging
                                        try {
                                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Invalid IMSI Detected with");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();

                                        }
                                        errorMsg.setVisibility(View.VISIBLE);
                                        errorMsg.setText(getString(R.string.invalid_imsi));
                                    } else
                                        showInvalidNumberDialog();
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.network_err),
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                },
                2, true);
        httpRequestTask.execute(postData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applied only when the picker returns a non-empty country_code; the country code, the
        // dialling code and the label then change together.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            JSONObject country = CalronoHelper.parseJson(data.getStringExtra("countryJson"));
            if (country != null &&
                    !country.optString("country_code").equals("")) {
                countryCode = country.optString("country_code");
                countryCodeDialing = country.optString("dialling_code");
                countryCodeText.setText(country.optString("dialling_code"));
            }
        } else if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            // Work with the returned Credential
            Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            // The credential id is used as the number. It is stripped with the current
            // countryCodeDialing, so the result depends on the SIM lookup or picker having set it.
            String credentialNumber = credential.getId();
            Log.d("calrono", credentialNumber);
            fillMobileFromCredential(credentialNumber,
                    stripCountryCode(credentialNumber));
        }

        // Checked outside the chain above, so request code 10 is handled on its own.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            openSelfServiceLogin(data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the up indicator and the title so the login screen shows a bare action bar.
        activity.getSupportActionBar().setHomeAsUpIndicator(null);
        activity.getSupportActionBar().setTitle("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_calrono_login, container, false);
        // Makes onCreateOptionsMenu run so the action bar is cleared.
        setHasOptionsMenu(true);

        checkSignupEnabled();
        // Must run before animateLogoSection, requestPhoneStatePermission and setupListeners,
        // which all use the bound views and the activity field.
        bindViews();
        animateLogoSection();

        requestPhoneStatePermission();

        setupListeners();

        try {
            // Building or connecting errors are printed, and the screen then works without number
            // hints.
            if (credentialsClient == null) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
                builder.addApi(Auth.CREDENTIALS_API);
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);
                credentialsClient = builder.build();
                credentialsClient.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(submitClickRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (credentialsClient != null) {
            // Callbacks are unregistered before disconnecting so none reach the destroyed
            // fragment.
            credentialsClient.unregisterConnectionCallbacks(this);
            credentialsClient.unregisterConnectionFailedListener(this);
            credentialsClient.disconnect();
            credentialsClient = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read. A grant under 101 sends the OTP and a grant under
        // 103 loads the SIM country. A denial acts only for 103, opening the country picker so a
        // country can still be chosen.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 101) {
                checkNetworkAndSendOtp();
            } else if (requestCode == 103) {
                loadCountryFromSim();
            }
        } else {
            if (requestCode == 103) {
                openCountryPicker();
            }
        }

    }

    /**
     * Only logged; no hint picker is shown until onConnected runs.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.w("calrono", "suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w("calrono", "failed");
    }
}
