/*
 * Drives phone verification with a four-digit one-time code. On view creation it reads the phone
 * and country code from the arguments, asks the login endpoint to send a code, and shows a
 * detecting state with an animated gradient loader. When the server accepts the number, four
 * single-digit fields appear. Digits arrive either typed, with focus moving forward on entry and
 * back on delete, or through an "otp-received" local broadcast that is registered between onResume
 * and onPause. Once the four trimmed fields join to four characters, the code is posted for
 * checking. On success the screen switches to LoginVerifiedFragment; on failure the fields are
 * cleared and an error is shown.
 */
package mobi.calrono.app.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mobi.calrono.app.OTPActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.util.ApiUrls;
import mobi.calrono.app.util.DeviceInfo;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class OtpConfirmFragment extends Fragment {

	/**
	 * One watcher is attached to each digit field. Only afterTextChanged does any work.
	 */
	public class OtpTextWatcher implements TextWatcher {

		/** Holds the edit text to which this listener will be associated. */
		private EditText editText;

		/**
		 * Default class constructor which assigns the edit text.
		 *
		 * @param editText
		 *            The digit field to watch.
		 */
		public OtpTextWatcher(final EditText editText) {

			// Save the parameter.
			this.editText = editText;
		}

		/**
		 * A field that is empty after the change gets its outline background back, so the outline
		 * marks the digits still missing. Clearing the fields programmatically also passes through
		 * here.
		 */
		@Override
		public void afterTextChanged(final Editable editable) {

			// A non-empty field holds its digit: clear the outline and move on.
			if (!this.editText.getText().toString().trim().equals("")) {

				this.editText.setBackgroundResource(0);

				// Move the focus to the next edit text.
				moveToNextField(this.editText);

				// Submit the code if all digits have been entered.
				submitIfComplete();
			} else
				editText.setBackgroundResource(R.drawable.otp_text_background_shape);
		}

		/**
		 * A callback that informs this listener that the user will change the
		 * text of the associated edit text.
		 */
		@Override
		public void beforeTextChanged(final CharSequence s, final int start,
				final int count, final int after) {
			// Does nothing.
		}

		/**
		 * A callback that informs that the text of the associated edit text has
		 * been changed.
		 */
		@Override
		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {
			// Does nothing.
		}

	}

	/**
	 * Loaded in setupLoader and restarted each time the loader view is shown.
	 */
	public Animation loaderAnimation;

	/**
	 * Holds the EditText fields in the confirmation code pane.
	 */
	public EditText otpInput1;
	public EditText otpInput2;
	public EditText otpInput3;
	public EditText otpInput4;

	View rootView;

	public TextView bottomInfoText;
	public LinearLayout otpSection;

	public TextView infoText;
	public RelativeLayout titleSection;

	public LinearLayout timerSection;
	public TextView resendText;

	public RelativeLayout errorSection;
	public TextView errorTitleText;
	public TextView errorMsgText;

	public View loaderView;

	public TextView editButton;
	public TextView appNameView;

	public PermissionHelper permissionHelper;

	String phoneDisplay;
	public String phoneNumber;
	public String countryCode;
	public AlertDialog progressDialog;

	/**
	 * Index i holds the watcher for field i+1. setupOtpInputs attaches them by that index.
	 */
	public List<OtpTextWatcher> otpWatchers = new ArrayList<OtpTextWatcher>();
	/**
	 * The last joined value of the four fields, written by submitIfComplete and read by verifyOtp
	 * when it builds the request.
	 */
	String otp;
	String receivedOtp;
	/**
	 * Ten color stops mirrored around the middle, so both ends of the loader gradient have the
	 * same color.
	 */
	int[] gradientColors = { Color.parseColor("#ffffff"), Color.parseColor("#ffec18"), Color.parseColor("#8ac541"),
			Color.parseColor("#00bbd5"), Color.parseColor("#1194f6"), Color.parseColor("#1194f6"),
			Color.parseColor("#00bbd5"), Color.parseColor("#8ac541"), Color.parseColor("#ffec18"),
			Color.parseColor("#ffffff"), };

	DefaultTheme2 theme;

	OTPActivity activity;

	/**
	 * A BroadcastReceiver that fills in the OTP when it has been received.
	 */

	private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
		// The "otp" extra must hold at least four characters, because charAt reads indexes 0 to 3;
		// any further characters are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			receivedOtp = intent.getExtras().getString("otp");

			otpBuffer = "";
			// Clearing first means the four setText calls below fill empty fields in order.
			clearOtpInputs();
			// Each setText fires that field's watcher. Setting the fourth field completes the
			// code, so submitIfComplete sends it without any tap.
			otpInput1.setText("" + receivedOtp.charAt(0));
			otpInput2.setText("" + receivedOtp.charAt(1));
			otpInput3.setText("" + receivedOtp.charAt(2));
			otpInput4.setText("" + receivedOtp.charAt(3));

			// Puts the caret after the last digit.
			otpInput4.setSelection(otpInput4.getText().length());
		}
	};

	/**
	 * Needs rootView to be inflated first. Every view field that the later setup methods use is
	 * assigned here.
	 */
	private void bindViews() {
		// The title
		titleSection = (RelativeLayout) rootView.findViewById(R.id.title);
		otpSection = (LinearLayout) rootView.findViewById(R.id.otpSection);
		infoText = (TextView) rootView.findViewById(R.id.info);
		bottomInfoText = (TextView) rootView.findViewById(R.id.bottomInfo);
		TextView time = (TextView) rootView.findViewById(R.id.time);
		timerSection = (LinearLayout) rootView.findViewById(R.id.timerSection);
		resendText =(TextView) rootView.findViewById(R.id.resend);
		errorSection =(RelativeLayout) rootView.findViewById(R.id.errorSection);
		errorTitleText =(TextView) rootView.findViewById(R.id.errorTitle);
		errorMsgText =(TextView) rootView.findViewById(R.id.errorMsg);
		loaderView = rootView.findViewById(R.id.loader);
		editButton = (TextView) rootView.findViewById(R.id.edit);
		appNameView = (TextView) rootView.findViewById(R.id.txtAppName);

		// The OTP message
		TextView waitText = (TextView) rootView
				.findViewById(R.id.wait_text);

		// The OTP input digits
		otpInput1 = (EditText) rootView.findViewById(R.id.otp1);
		otpInput2 = (EditText) rootView.findViewById(R.id.otp2);
		otpInput3 = (EditText) rootView.findViewById(R.id.otp3);
		otpInput4 = (EditText) rootView.findViewById(R.id.otp4);
	}

	private void setupLoader() {
		// A left-to-right gradient across the ten stops becomes the loader's background.
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		loaderView.setBackgroundDrawable(grad);
		// The 1500 ms duration and infinite repeat override whatever the animation resource sets.
		loaderAnimation = AnimationUtils.loadAnimation(activity, R.anim.login_loader);
		loaderAnimation.setDuration(1500);
		loaderAnimation.setRepeatCount(Animation.INFINITE);
	}

	/**
	 * Appends phoneDisplay to the message and bolds only the appended part. The span starts at
	 * infoMsg.length() - phoneDisplay.length(). For example, a 20-character message plus a
	 * 10-character display gives a bold span from 20 to 30.
	 */
	private void showDetectingState() {
		String infoMsg = getResources().getString(R.string.detecting_sms_msg);

		infoMsg += phoneDisplay;

		SpannableStringBuilder spanStr = new SpannableStringBuilder(infoMsg);
		spanStr.setSpan(new StyleSpan(Typeface.BOLD),
				infoMsg.length() - phoneDisplay.length(), spanStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		infoText.setText(spanStr);

		infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		bottomInfoText.setVisibility(View.VISIBLE);
		appNameView.setText(R.string.sms_verification_title);

		loaderView.setVisibility(View.VISIBLE);
		loaderView.startAnimation(loaderAnimation);
	}

	/**
	 * Called from sendOtp's callback once the server accepts the number. It swaps the loader for
	 * the timer and the digit fields.
	 */
	private void showOtpInput() {

		if (loaderView != null) {
			loaderView.setVisibility(View.INVISIBLE);
		}

		timerSection.setVisibility(View.VISIBLE);
		otpSection.setVisibility(View.VISIBLE);

		otpInput1.requestFocus();

		// Raise the keyboard for the OTP input
		InputMethodManager keyboard = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A flag of 1 is InputMethodManager.SHOW_IMPLICIT.
		keyboard.showSoftInput(otpInput1, 1);
	}

	/**
	 * Each field gets its own watcher and its own new key listener.
	 */
	private void setupOtpInputs() {

		// Set the handler for our EditText widgets
		otpWatchers.add(new OtpTextWatcher(otpInput1));
		otpWatchers.add(new OtpTextWatcher(otpInput2));
		otpWatchers.add(new OtpTextWatcher(otpInput3));
		otpWatchers.add(new OtpTextWatcher(otpInput4));

		otpInput1.addTextChangedListener(otpWatchers.get(0));
		otpInput2.addTextChangedListener(otpWatchers.get(1));
		otpInput3.addTextChangedListener(otpWatchers.get(2));
		otpInput4.addTextChangedListener(otpWatchers.get(3));

		otpInput1.setOnKeyListener(createKeyListener());
		otpInput2.setOnKeyListener(createKeyListener());
		otpInput3.setOnKeyListener(createKeyListener());
		otpInput4.setOnKeyListener(createKeyListener());
	}

	/**
	 * The arguments must include phone, country_code and country_code_no. phoneDisplay joins them
	 * as "<country_code_no> - <phone>".
	 */
	private void loadArguments() {
		phoneNumber = getArguments().getString("phone");
		countryCode = getArguments().getString("country_code");

		phoneDisplay = getArguments().getString("country_code_no")
				+ " - " + phoneNumber;
	}

	/**
	 * The payload for asking the server to send a code: the number, its country code, an OS tag
	 * and the subscriber IDs from DeviceInfo.
	 */
	private JSONObject buildRegistrationData() {
		JSONObject data = new JSONObject();
		CalronoHelper.putSafe(data, "mobile", phoneNumber);
		CalronoHelper.putSafe(data, "country_code", countryCode);

		CalronoHelper.putSafe(data, "mobile_os", "android");
		CalronoHelper.putSafe(data, "imsi", DeviceInfo.getSubscriberIds(activity.getApplicationContext()));

		return data;
	}

	/**
	 * Posts {url, data} with the entered code and the device's network info. The callback does
	 * nothing if the fragment is no longer added, so it never touches views of a detached
	 * fragment.
	 */
	private void verifyOtp() {

		JSONObject postData = new JSONObject();
		JSONObject data = new JSONObject();

		CalronoHelper.putSafe(data, "otp", otp);
		CalronoHelper.putSafe(data, "mobile", phoneNumber);
		CalronoHelper.putSafe(data, "country_code", countryCode);
		CalronoHelper.putSafe(data, "multiAccount", 1);
		CalronoHelper.putSafe(data, "deviceInfo", DeviceInfo.collectNetworkInfo(activity.getApplicationContext()));

		CalronoHelper.putSafe(postData, "url", ApiUrls.getAppUrl());
		CalronoHelper.putSafe(postData, "data", data);

		new HttpRequestTask(activity.getApplicationContext(), new PostCallback() {

			@Override
			public void onResult(String resultData, int responseCode) {

				if (isAdded()){
					if (responseCode == 200) {
						JSONObject resObject = CalronoHelper.parseJson(resultData);
						// A non-200 status and a false success flag both end the same way: the
						// dialog is dismissed and the invalid-code state is shown.
						if (resObject.optBoolean("success")) {
							onOtpVerified(resObject);
						} else {
							progressDialog.dismiss();
							showInvalidOtp();
						}
					} else {
						progressDialog.dismiss();
						showInvalidOtp();
					}
				}

			}
		}, 2, true).execute(postData);
	}

	/**
	 * Dismisses the "Verifying..." dialog opened in submitIfComplete, after updating the message
	 * of the host activity's own progress dialog.
	 */
	private void onOtpVerified(JSONObject resObject) {
		activity.getProgressDialog().setMessage(getString(R.string.user_recognized));
		progressDialog.dismiss();
		onLoginSuccess();
	}

	/**
	 * Each setText("") runs that field's watcher, which restores the outline. Focus then goes back
	 * to the first digit.
	 */
	private void clearOtpInputs() {
		otpInput1.setText("");
		otpInput2.setText("");
		otpInput3.setText("");
		otpInput4.setText("");

		otpInput1.requestFocus();
	}

	/**
	 * Shows only the error panel and hides the timer and bottom text. The message itself is set
	 * separately through setErrorMessage.
	 */
	public void showErrorSection() {
		errorSection.setVisibility(View.VISIBLE);
		timerSection.setVisibility(View.GONE);
		bottomInfoText.setVisibility(View.GONE);
	}

	/**
	 * Unlike showErrorSection, this leaves the timer visible and raises the keyboard so the code
	 * can be typed again at once.
	 */
	public void showInvalidOtp() {
		clearOtpInputs();
		setErrorMessage("Invalid OTP", "Please re-enter correct OTP");
		errorSection.setVisibility(View.VISIBLE);
		showKeyboardForOtp();
	}

	/**
	 * Back is blocked and the Edit button hidden before the switch to LoginVerifiedFragment. The
	 * receiver is unregistered so a late broadcast cannot refill the fields.
	 */
	public void onLoginSuccess() {

		// Block the back press
		activity.blockBack = true;

		editButton.setVisibility(View.INVISIBLE);

		loaderView.setVisibility(View.GONE);

		hideKeyboard();

		// Create the next fragment
		LoginVerifiedFragment loginVerifiedFragment = new LoginVerifiedFragment();

		activity.showFragment(loginVerifiedFragment);

		// And unregister the broadcast receiver
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(
				otpReceiver);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view attached to the window can supply the token; the last digit field is used here.
		imm.hideSoftInputFromWindow(otpInput4.getWindowToken(), 0);
	}

	/**
	 * Requests a new code, shows the timer again and hides both the resend link and any error.
	 */
	public void resetTimer() {
		sendOtp(false);
		timerSection.setVisibility(View.VISIBLE);
		resendText.setVisibility(View.GONE);
		errorSection.setVisibility(View.GONE);
	}

	/**
	 * Moves the focus on the previous field.
	 *
	 * @param currentEditText
	 *            The current field.
	 */
	public void moveToPreviousField(final EditText currentEditText) {

		// Get the id.
		final String id = currentEditText.getTag().toString();
		// Relies on each field's tag being "1" to "4". The previous field is also cleared, so a
		// delete on an empty field removes the digit before it. Tag "1", or any other value, has
		// no previous field and does nothing.
		switch (id) {
		case "4":
			otpInput3.requestFocus();
			otpInput3.setText("");
			break;
		case "3":
			otpInput2.requestFocus();
			otpInput2.setText("");
			break;

		case "2":
			otpInput1.requestFocus();
			otpInput1.setText("");
			break;
		}
	}

	/**
	 * Moves the focus on the next field.
	 *
	 * @param currentEditText
	 *            The current field.
	 */
	public void moveToNextField(final EditText currentEditText) {

		// Get the id.
		final String id = currentEditText.getTag().toString();
		// Maps the tag to a zero-based index and then focuses the field after it. Tag "4" maps to
		// 3, which has no case below, so focus stays on the last field. An unknown tag leaves -1
		// and also moves nothing.
		int idInt = -1;
		switch (id) {
		case "4":
			idInt = 3;
			break;

		case "3":
			idInt = 2;
			break;

		case "2":
			idInt = 1;
			break;

		case "1":
			idInt = 0;
			break;
		}

		switch (idInt) {
		case 0:
			otpInput2.requestFocus();
			break;
		case 1:
			otpInput3.requestFocus();
			break;
		case 2:
			otpInput4.requestFocus();
			break;
		}
	}

	/**
	 * Sets the specified error message.
	 *
	 * @param title
	 *            The error title.
	 *
	 * @param msg
	 *            The error message.
	 */
	public void setErrorMessage(final String title, final String msg) {
		errorTitleText.setText(title);
		errorMsgText.setText(msg);
	}

	/**
	 * Returns a key listener that moves back to the previous field on delete.
	 *
	 * @return the key listener
	 */
	public View.OnKeyListener createKeyListener() {
		return new View.OnKeyListener() {

			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

				// If the keyevent is a key-down event on the "delete" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_DEL)) {
					final EditText thisEditText = (EditText) v;
					if (thisEditText.getText().toString().trim().equals("")) {
						moveToPreviousField((EditText) v);
					}
				}

				// Let the event be handled further.
				return false;
			}
		};
	}

	public void showKeyboardForOtp() {
		InputMethodManager keyboard = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(otpInput1, 1);
	}

	/**
	 * otp is kept in a field because verifyOtp reads it. Nothing is sent unless the trimmed join
	 * of the four fields has length 4.
	 */
	public synchronized void submitIfComplete() {

		// Each field is trimmed so stray spaces do not count. For example, "1", "2", "" and "4"
		// join to "124", whose length is 3, so nothing is sent.
		otp = otpInput1.getText().toString().trim()
				+ otpInput2.getText().toString().trim()
				+ otpInput3.getText().toString().trim()
				+ otpInput4.getText().toString().trim();

		if (otp.trim().length() == 4) {
			hideKeyboard();

			errorSection.setVisibility(View.GONE);
			// The dialog is kept in a field so that verifyOtp's callback and onOtpVerified can
			// dismiss it.
			progressDialog = FeedViewUtils.showUpdateDialog(activity, "Verifying...");
			verifyOtp();
		}
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.login_confirm_fragment, container, false);

		// The host must be an OTPActivity, or this cast throws.
		activity = (OTPActivity) getActivity();

		// bindViews must come first, because every later step reads views. loadArguments must run
		// before showDetectingState and sendOtp, which read phoneDisplay and the number.
		bindViews();
		loadArguments();
		setupOtpInputs();

		theme = new DefaultTheme2(activity.getApplicationContext());

		titleSection.setBackgroundColor(theme.backgroundColor);
		editButton.setTextColor(theme.secondaryTextColor);
		appNameView.setTextColor(theme.primaryTextColor);
		activity.applyStatusBarStyle(theme.surfaceColor);

		generateRandomCode();
		permissionHelper = new PermissionHelper(activity);

		setupLoader();
		showDetectingState();

		// A code request is sent every time the view is created.
		sendOtp(true);

		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});

		resendText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {

					// resetTimer runs only when requestPermission returns true, with 102 as the
					// request code. The loader is started in either case.
					if(permissionHelper.requestPermission(Manifest.permission.RECEIVE_SMS,
							102)){
						resetTimer();
					}

					loaderView.setVisibility(View.VISIBLE);
					loaderView.startAnimation(loaderAnimation);

				} else {
					showErrorSection();
					setErrorMessage(getString(R.string.network_err), getString(R.string.check_internet_conn));
					loaderView.setVisibility(View.GONE);
				}
			}
		});

		return rootView;
	}

	/**
	 * nextInt(900) gives 0 to 899, so the result lies in 100 to 999.
	 */
	public int generateRandomCode() {
		Random random = new Random();
		int randomNum = 100 + random.nextInt(900);
		return randomNum;
	}

	/**
	 * Set to empty only in the broadcast receiver before the fields are filled.
	 */
	String otpBuffer;

	/** {@inheritDoc} */
	@Override
	public void onPause() {

		// Super call
		super.onPause();

		// Unregister the BroadcastReceiver.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(otpReceiver);
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		// Super call.
		super.onResume();

		// Get a reference to the intent filter.
		final IntentFilter intentFilter = new IntentFilter("otp-received");

		// Register the broadcast receiver with the intent filter object.
		LocalBroadcastManager.getInstance(activity).registerReceiver(otpReceiver, intentFilter);
		Log.d("calrono", "onResume() - Broadcast Receiver Listening..");
	}

	/**
	 * On 200 with success true, the digit fields are shown. On 200 with success false, the error
	 * section shows either the IMSI message (for error-code INVALID-IMSI) or an invalid-number
	 * message. Any other status shows a network error. The resetOtp argument does not change the
	 * request.
	 */
	public void sendOtp(boolean resetOtp) {

		JSONObject postObject = new JSONObject();
		CalronoHelper.putSafe(postObject, "url", ApiUrls.getLoginUrl());
		CalronoHelper.putSafe(postObject, "data", buildRegistrationData());

		new HttpRequestTask(activity.getApplicationContext(), new PostCallback() {

			@Override
			public void onResult(String resultData, int responseCode) {
				if (isAdded()){
					if (responseCode == 200) {

						JSONObject resObject = CalronoHelper.parseJson(resultData);

						if (resObject.optBoolean("success")) {
							showOtpInput();
						} else {
							showErrorSection();

							if (resObject.optString("error-code").equals("INVALID-IMSI")){

								try {
									// Wrapped in a try so that a failure in the logging call
									// cannot stop the error message below from being set.
									FirebaseCrashlytics.getInstance().log("Invalid IMSI Detected with");
								} catch (Exception e) {
									e.printStackTrace();
								}

								setErrorMessage(getString(R.string.invalid_imsi_title), getString(R.string.invalid_imsi));
							} else {
								setErrorMessage("Invalid number", getString(R.string.enter_registered_number));
							}
						}
					} else {
						showErrorSection();
						setErrorMessage("Error!", getString(R.string.network_err));
					}
				}
			}
		}, 2, true).execute(postObject);

	}

}
