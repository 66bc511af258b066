/*
 * Runs the six-box SMS code screen of the login flow. onCreateView builds the screen once: it
 * reads the phone and country code from the arguments, gives each box a watcher and a delete-key
 * listener, and starts the resend countdown. Typing, or an "otp-received" local broadcast, fills
 * the boxes; each filled box moves focus forward and calls onOtpComplete, which sends the verify
 * request once all six hold text. A successful reply unregisters the broadcast receiver, shows
 * LoginVerifiedFragment and starts AccountLoginTask; a failed one clears the boxes for another
 * try.
 */
package mobi.calrono.app.landing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.httphelpers.AccountLoginTask;
import mobi.calrono.app.login.LoginVerifiedFragment;
import mobi.calrono.app.login.ResendCountdownTimer;
import mobi.calrono.app.util.ApiUrls;
import mobi.calrono.app.util.DeviceInfo;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.TealTheme;

import org.json.JSONObject;

/**
 * The watchers, key listeners and network callbacks all share these fields. The views and activity
 * are only set in onCreateView, so nothing that reads them may run before it.
 */
public class OtpVerifyFragment extends Fragment {
    ProgressBar loader;
    View otpSection;
    LinearLayout timerSection;
    TextView mobileNoView;
    /**
     * The six code boxes in order; handleDeleteKey and focusNextField read their tags as "1" to
     * "6".
     */
    public EditText otpInput1, otpInput2, otpInput3, otpInput4, otpInput5, otpInput6;
    /**
     * One watcher per box, kept in the same order as otpInput1 to otpInput6.
     */
    public List<OtpTextWatcher> otpWatchers = new ArrayList<>();
    /**
     * Drawable ids for a blank box and a box holding text; initBackgrounds sets them and
     * OtpTextWatcher applies them.
     */
    int emptyBackgroundRes, filledBackgroundRes;
    /**
     * enteredOtp is the six boxes joined by onOtpComplete and sent by verifyOtp; receivedOtp is
     * the code from the last broadcast; phoneLabel is the text shown in mobileNoView.
     */
    String otpEntry, enteredOtp, phoneLabel, receivedOtp;
    View rootView;
    TextView resendView, timeView;
    ResendCountdownTimer resendTimer;
    public String phone, countryCode;
    /**
     * Assigned in onCreateView; the toolbar, keypad, network and navigation calls all go through
     * it.
     */
    CalronoLoginActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared-element transitions exist only from API 21, so older devices show the screen with
        // no transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            TransitionSet changeTransform = new TransitionSet();

            // The 400 ms applies to both transitions added below.
            changeTransform.setDuration(400L);

            // Animate both bounds and transform changes
            changeTransform.addTransition(new ChangeBounds());
            changeTransform.addTransition(new ChangeTransform());

            // Use that transition set to animate shared elements
            setSharedElementEnterTransition(changeTransform);
        }
    }

    /**
     * Restyles the activity's toolbar for this screen with the teal theme, a back icon and the SMS
     * verification title; the back icon pops this fragment off the back stack. It reads activity,
     * which onCreateView assigns.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        TealTheme tealTheme = new TealTheme(OtpVerifyFragment.this.getContext());
        ToolbarStyler toolbarStyler = new ToolbarStyler(activity.toolbar, tealTheme);
        Drawable backbutton = ContextCompat
                .getDrawable(OtpVerifyFragment.this.getContext(), R.drawable.back_a);
        toolbarStyler.setNavigationIcon(backbutton);
        toolbarStyler.setStyledTitle(activity.getResources().getString(R.string.sms_verification));
        toolbarStyler.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getSupportFragmentManager().popBackStack();
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once. When the fragment comes back from the back
        // stack, the cached view is returned, so watchers and listeners aren't added a second time
        // and the timer isn't restarted.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.otp_verify_fragment, container, false);
            setHasOptionsMenu(true);
            // The cast requires the host to be a CalronoLoginActivity; its toolbar is made visible
            // because onCreateOptionsMenu styles it.
            activity = (CalronoLoginActivity) getActivity();
            activity.toolbar.setVisibility(View.VISIBLE);

            // bindViews must run first because every later step reads the views it finds;
            // readArguments sets the phone fields that the request builders use later.
            bindViews();
            initBackgrounds();
            readArguments();
            setupOtpFields();
            startResendTimer();
            fadeInOtpSection();
            setupResendClick();

            otpInput1.requestFocus();
            // The keyboard is forced open after 500 ms; the isAdded check skips this if the
            // fragment was removed during the delay, when getContext would return null.
            otpInput1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    InputMethodManager imm = (InputMethodManager) OtpVerifyFragment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(otpInput1.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }, 500);
        }
        return rootView;
    }

    /**
     * Body of the resend request: phone, country code, platform, a code length of 6 to match the
     * six boxes, and the subscriber ids from DeviceInfo.
     */
    private JSONObject buildOtpRequestData() {
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "mobile", phone);
        CalronoHelper.putSafe(data, "country_code", countryCode);
        CalronoHelper.putSafe(data, "mobile_os", "android");
        CalronoHelper.putSafe(data, "digits", 6);
        CalronoHelper.putSafe(data, "imsi", DeviceInfo.getSubscriberIds(activity.getApplicationContext()));
        return data;
    }

    /**
     * Expects arguments holding "phone", "country_code" and "country_code_no". The label joins the
     * last one and the phone with " - ", so "X" and "12345" show as "X - 12345".
     */
    private void readArguments() {
        phone = getArguments().getString("phone");
        countryCode = getArguments().getString("country_code");
        phoneLabel = getArguments().getString("country_code_no") + " - " + phone;
        mobileNoView.setText(phoneLabel);
    }

    /**
     * Called only for an HTTP 200 reply. A true "success" flag moves on to login; anything else,
     * including a missing flag, counts as a wrong code: the loader hides, the boxes clear, a toast
     * shows and the keyboard reopens on the first box after 500 ms.
     */
    private void handleVerifyResponse(JSONObject response) {
        if (response.optBoolean("success")) {
            onOtpVerified(response);
        } else {
            loader.setVisibility(View.GONE);
            clearOtpFields();
            Toast.makeText(getContext(), R.string.invalid_otp, Toast.LENGTH_LONG).show();
            otpInput1.requestFocus();
            otpInput1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(otpInput1.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }, 500L);
        }
    }

    /**
     * The receiver is removed first so a late broadcast can't refill the boxes.
     * unregisterOtpReceiver also shows LoginVerifiedFragment, and AccountLoginTask then runs with
     * the verify reply.
     */
    private void onOtpVerified(JSONObject response) {
        unregisterOtpReceiver();
        AccountLoginTask loginTask = new AccountLoginTask(activity, response);
        TaskExecutor.executeStrings(loginTask, new String[]{}, true);
    }

    /**
     * Kept in fields so OtpTextWatcher can switch a box between the blank and filled look.
     */
    private void initBackgrounds() {
        emptyBackgroundRes = R.drawable.otp_empty_bg;
        filledBackgroundRes = R.drawable.otp_filled_bg;
    }

    private void bindViews() {
        otpInput1 = (EditText) rootView.findViewById(R.id.otp1);
        otpInput2 = (EditText) rootView.findViewById(R.id.otp2);
        otpInput3 = (EditText) rootView.findViewById(R.id.otp3);
        otpInput4 = (EditText) rootView.findViewById(R.id.otp4);
        otpInput5 = (EditText) rootView.findViewById(R.id.otp5);
        otpInput6 = (EditText) rootView.findViewById(R.id.otp6);
        mobileNoView = (TextView) rootView.findViewById(R.id.mobileNo);
        otpSection = rootView.findViewById(R.id.otpSection);
        resendView = (TextView) rootView.findViewById(R.id.resend);
        timeView = (TextView) rootView.findViewById(R.id.time);
        timerSection = (LinearLayout) rootView.findViewById(R.id.timerSection);
        loader = (ProgressBar) rootView.findViewById(R.id.loader);
    }

    /**
     * Each box gets its own watcher, stored in otpWatchers in box order, plus a key listener for
     * the delete key.
     */
    private void setupOtpFields() {
        otpWatchers.add(new OtpTextWatcher(otpInput1));
        otpWatchers.add(new OtpTextWatcher(otpInput2));
        otpWatchers.add(new OtpTextWatcher(otpInput3));
        otpWatchers.add(new OtpTextWatcher(otpInput4));
        otpWatchers.add(new OtpTextWatcher(otpInput5));
        otpWatchers.add(new OtpTextWatcher(otpInput6));

        otpInput1.addTextChangedListener(otpWatchers.get(0));
        otpInput2.addTextChangedListener(otpWatchers.get(1));
        otpInput3.addTextChangedListener(otpWatchers.get(2));
        otpInput4.addTextChangedListener(otpWatchers.get(3));
        otpInput5.addTextChangedListener(otpWatchers.get(4));
        otpInput6.addTextChangedListener(otpWatchers.get(5));

        setupKeyListener(otpInput1);
        setupKeyListener(otpInput2);
        setupKeyListener(otpInput3);
        setupKeyListener(otpInput4);
        setupKeyListener(otpInput5);
        setupKeyListener(otpInput6);
    }

    /**
     * A resend is only offered when a network is available; otherwise a toast shows and nothing
     * changes. Otherwise the resend link is swapped for the timer section, the countdown is
     * cancelled and started again, and the request is sent.
     */
    private void setupResendClick() {
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    timerSection.setVisibility(View.VISIBLE);
                    resendView.setVisibility(View.GONE);
                    resendTimer.cancel();
                    resendTimer.start();
                    requestOtpResend();
                } else {
                    Toast.makeText(getContext(), OtpVerifyFragment.this.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fades the code section from transparent to opaque over one second.
     */
    private void fadeInOtpSection() {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1000);
        otpSection.startAnimation(fadeIn);
    }

    /**
     * The countdown runs for AppConstants.idleTimeoutMillis with a one-second tick and is given
     * this fragment and timeView.
     */
    private void startResendTimer() {
        resendTimer = new ResendCountdownTimer(AppConstants.idleTimeoutMillis,
                1000L, this, timeView);
        resendTimer.start();
    }

    /**
     * Posts the same body as the first code request to the login URL. The callback is empty, so
     * the reply changes nothing on this screen beyond ServerRequestTask's own "error" toast.
     */
    private void requestOtpResend() {
        JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request, "url", ApiUrls.getLoginUrl());
        CalronoHelper.putSafe(request, "data", buildOtpRequestData());

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(JSONObject response, int statusCode) {
            }
        };
        ServerRequestTask serverRequestTask = new ServerRequestTask(getContext(), callback,
                ServerRequestTask.POST, true);
        serverRequestTask.execute(new JSONObject[]{request});
    }

    /**
     * A key-down of the delete key is passed to handleDeleteKey and consumed; other key-downs
     * return false, so the box handles them normally. Events with any other action, such as
     * key-up, return true and are consumed.
     */
    private void setupKeyListener(final EditText editText) {
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                switch (action) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {

                            case KeyEvent.KEYCODE_DEL:
                                handleDeleteKey(editText);
                                return true;

                            default:
                                return false;
                        }

                }
                return true;
            }
        });
    }

    /**
     * Sends the joined code with phone, country code, multiAccount 1 and device info to the app
     * URL, wrapped as {"url", "data"}, which is the shape ServerRequestTask reads.
     */
    private void verifyOtp() {
        JSONObject requestData = new JSONObject();
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "otp", enteredOtp);
        CalronoHelper.putSafe(data, "mobile", phone);
        CalronoHelper.putSafe(data, "country_code", countryCode);
        CalronoHelper.putSafe(data, "multiAccount", 1);
        CalronoHelper.putSafe(data, "deviceInfo", DeviceInfo.collectDeviceInfo(activity.getApplicationContext()));

        CalronoHelper.putSafe(requestData, "url", ApiUrls.getAppUrl());
        CalronoHelper.putSafe(requestData, "data", data);

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(JSONObject response, int statusCode) {
                // The reply can arrive after the user has left the screen; isAdded stops it from
                // touching the views of a detached fragment.
                if (isAdded()) {
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        handleVerifyResponse(response);
                    } else {
                        // Any status other than 200 resets the boxes without a message; this
                        // includes 0, which ServerRequestTask keeps when the request throws before
                        // reading a status.
                        loader.setVisibility(View.GONE);
                        clearAnimations();
                        clearOtpFields();
                    }
                }
            }
        };

        ServerRequestTask serverRequestTask = new ServerRequestTask(activity.getApplicationContext(), callback,
                ServerRequestTask.POST, true);
        serverRequestTask.execute(new JSONObject[]{requestData});
    }

    /**
     * Each setText("") fires that box's watcher, which resets its background to the blank look;
     * focus then returns to the first box.
     */
    private void clearOtpFields() {
        otpInput1.setText("");
        otpInput2.setText("");
        otpInput3.setText("");
        otpInput4.setText("");
        otpInput5.setText("");
        otpInput6.setText("");
        otpInput1.requestFocus();
    }

    private void clearAnimations() {
        otpInput1.clearAnimation();
        otpInput2.clearAnimation();
        otpInput3.clearAnimation();
        otpInput4.clearAnimation();
        otpInput5.clearAnimation();
        otpInput6.clearAnimation();
    }


    /**
     * Pairs with the registration in onResume, so broadcasts don't fill the boxes while the screen
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(otpReceiver);
    }

    // Fills the OTP fields from an "otp-received" broadcast
    private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("otp-received".equals(intent.getAction())) {
                receivedOtp = intent.getExtras().getString("otp");
            }

            // Clearing first means the joined code stays shorter than six until the last box is
            // set. Each setText below fires its box's watcher and onOtpComplete, so for "123456"
            // the first five fills give lengths 1 to 5 and only the sixth, at 6, sends the
            // request.
            otpEntry = "";
            clearOtpFields();

            // Needs at least six characters; each one goes into its own box in order.
            otpInput1.setText("" + receivedOtp.charAt(0));
            otpInput2.setText("" + receivedOtp.charAt(1));
            otpInput3.setText("" + receivedOtp.charAt(2));
            otpInput4.setText("" + receivedOtp.charAt(3));
            otpInput5.setText("" + receivedOtp.charAt(4));
            otpInput6.setText("" + receivedOtp.charAt(5));

            // Puts the cursor after the digit in the last box.
            otpInput6.setSelection(otpInput6.getText().length());
        }
    };

    /**
     * Besides removing the receiver, this shows LoginVerifiedFragment with the first four boxes as
     * shared elements, so it is also the step that leaves this screen.
     */
    public void unregisterOtpReceiver() {
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .unregisterReceiver(otpReceiver);

        activity.showFragmentWithTransitions(new LoginVerifiedFragment(), otpInput1, otpInput2,
                otpInput3, otpInput4);

    }

    /**
     * Registered on every resume, for the "otp-received" action that the receiver checks.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("otp-received");
        LocalBroadcastManager.getInstance(activity).registerReceiver(otpReceiver,
                intentFilter);
        Log.d("calrono", "onResume() - Broadcast Receiver Listening..");
    }


    /**
     * Replaces the countdown with the timeout message and shows the resend link again.
     */
    public void onResendTimeout() {
        timeView.setText(R.string.timeout_msg);
        timerSection.setVisibility(View.GONE);
        resendView.setVisibility(View.VISIBLE);
    }

    /**
     * Watches one box. Text other than spaces marks the box filled, moves focus on and checks
     * whether the code is complete; empty or space-only text only resets the background.
     */
    public class OtpTextWatcher implements TextWatcher {
        private EditText digitInput;

        public OtpTextWatcher(EditText digitInput) {
            this.digitInput = digitInput;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The text is trimmed, so a box holding only spaces counts as empty.
            if (!digitInput.getText().toString().trim().equals("")) {
                digitInput.setBackgroundResource(filledBackgroundRes);
                focusNextField(digitInput);
                onOtpComplete();
            } else {
                digitInput.setBackgroundResource(emptyBackgroundRes);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }

    /**
     * The tag names the box the delete key came from. Box 1 clears itself; any other box N clears
     * and focuses box N-1, so delete in box 4 empties box 3 and leaves box 4 as it is. Other tags
     * do nothing.
     */
    public void handleDeleteKey(EditText currentInput) {
        switch (currentInput.getTag().toString()) {
            case "1":
                otpInput1.setText("");
                otpInput1.requestFocus();
                break;

            case "2":
                otpInput1.setText("");
                otpInput1.requestFocus();
                break;

            case "3":
                otpInput2.setText("");
                otpInput2.requestFocus();
                break;

            case "4":
                otpInput3.setText("");
                otpInput3.requestFocus();
                break;

            case "5":
                otpInput4.setText("");
                otpInput4.requestFocus();
                break;

            case "6":
                otpInput5.setText("");
                otpInput5.requestFocus();
                break;
        }
    }

    /**
     * Maps tags "1" to "6" to indexes 0 to 5 and focuses the following box. Box 6 (index 5) and
     * unknown tags (index -1) have no case, so focus stays where it is.
     */
    public void focusNextField(EditText currentInput) {
        int index;
        switch (currentInput.getTag().toString()) {
            case "1":
                index = 0;
                break;

            case "2":
                index = 1;
                break;

            case "3":
                index = 2;
                break;

            case "4":
                index = 3;
                break;

            case "5":
                index = 4;
                break;

            case "6":
                index = 5;
                break;
            default:
                index = -1;
                break;
        }

        switch (index) {
            case 0:
                otpInput2.requestFocus();
                break;
            case 1:
                otpInput3.requestFocus();
                break;
            case 2:
                otpInput4.requestFocus();
                break;
            case 3:
                otpInput5.requestFocus();
                break;
            case 4:
                otpInput6.requestFocus();
                break;
        }

    }

    /**
     * Joins the trimmed text of the six boxes. Only a length of exactly 6 shows the loader, hides
     * the keypad and schedules verifyOtp after 500 ms; with 1, 2 and 3 in the first boxes, "123"
     * has length 3 and nothing is sent.
     */
    public synchronized void onOtpComplete() {
        enteredOtp = otpInput1.getText().toString().trim()
                + otpInput2.getText().toString().trim()
                + otpInput3.getText().toString().trim()
                + otpInput4.getText().toString().trim()
                + otpInput5.getText().toString().trim()
                + otpInput6.getText().toString().trim();

        if (enteredOtp.trim().length() == 6) {
            loader.setVisibility(View.VISIBLE);
            activity.hideKeypad(otpInput1);

            otpInput1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    verifyOtp();
                }
            }, 500L);
        }
    }
}
