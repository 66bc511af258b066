/*
 * Shows an animated waiting screen while finishing a login whose parameters arrive as fragment
 * arguments. The first time the view is created, it sends one login request: self-service
 * parameters if a SelfServiceLoginParams argument is present, otherwise an SSO token when isSSO is
 * true. A response with status 200 and success true is handed to AccountLoginTask. Any other
 * result shows a toast and sends the host activity back to its app page. One second after the view
 * is built, four icons start pulsing on staggered delays while their container rotates without
 * end.
 */
package mobi.calrono.app.login;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.httphelpers.AccountLoginTask;
import mobi.calrono.app.landing.CalronoLoginActivity;
import mobi.calrono.app.landing.ResultCallback;
import mobi.calrono.app.landing.ServerRequestTask;
import mobi.calrono.app.util.ApiUrls;
import mobi.calrono.app.util.DeviceInfo;

import org.json.JSONObject;

public class LoginVerifiedFragment extends Fragment {

	CalronoLoginActivity activity;
	RelativeLayout iconSection;
	ImageView iconImage1;
	ImageView iconImage2;
	ImageView iconImage3;
	ImageView iconImage4;
	/**
	 * Set once the request has been sent, so recreating the view in the same fragment instance
	 * does not send the login request again.
	 */
	private boolean loginRequested;

	/**
	 * The only difference between the four pulses is their start, posted at 0, 200, 400 and 600
	 * ms. The icons therefore shrink and grow out of phase with one another.
	 */
	private void startIconAnimations() {

		iconImage1.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Scales from 1 to 0.5 over 800 ms and reverses forever. The linear interpolator
				// replaces the accelerate-decelerate one that createScaleAnimation sets.
				Animation animation = createScaleAnimation(1F, 0.5F, 10, 800, 250);
				animation.setInterpolator(new LinearInterpolator());
				iconImage1.startAnimation(animation);
			}
		}, 0);

		iconImage2.postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation animation = createScaleAnimation(1F, 0.5F, 10, 800, 250);
				animation.setInterpolator(new LinearInterpolator());
				iconImage2.startAnimation(animation);
			}
		}, 200);

		iconImage3.postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation animation = createScaleAnimation(1F, 0.5F, 10, 800, 500);
				animation.setInterpolator(new LinearInterpolator());
				iconImage3.startAnimation(animation);
			}
		}, 400);

		iconImage4.postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation animation = createScaleAnimation(1F, 0.5F, 10, 800, 1000);
				animation.setInterpolator(new LinearInterpolator());
				iconImage4.startAnimation(animation);
			}
		}, 600);
	}

	/**
	 * The self-service arguments win when both are present. With neither present, no request is
	 * sent and the screen only animates.
	 */
	private void handleArguments() {
		if (getArguments() != null && getArguments().containsKey("SelfServiceLoginParams")) {
			// The argument is a JSON string, so it is parsed before its fields are copied into the
			// request.
			loginWithSelfServiceParams(CalronoHelper.parseJson(getArguments().getString("SelfServiceLoginParams")));
		} else if (getArguments() != null && getArguments().getBoolean("isSSO")) {
			loginWithSso(getArguments().getString("token"), getArguments().getString("type"));
		}
	}

	/**
	 * Builds an envelope of the form {url, data}, where data carries the signup fields and the
	 * device's network info. The envelope is posted with ServerRequestTask.
	 */
	private void loginWithSelfServiceParams(JSONObject json) {

		JSONObject postObject = new JSONObject();
		JSONObject data = new JSONObject();

		CalronoHelper.putSafe(data, "isSelfServiceLogin", Boolean.TRUE);
		CalronoHelper.putSafe(data, "mobile", json.optString("mobile"));
		CalronoHelper.putSafe(data, "country_code", json.optString("country_code"));
		CalronoHelper.putSafe(data, "signup_id", json.optString("signup_id"));
		CalronoHelper.putSafe(data, "multiAccount", 1);
		CalronoHelper.putSafe(data, "deviceInfo", DeviceInfo.collectNetworkInfo(activity.getApplicationContext()));

		CalronoHelper.putSafe(postObject, "url", ApiUrls.getAppUrl());
		CalronoHelper.putSafe(postObject, "data", data);

		new ServerRequestTask(activity.getApplicationContext(), new ResultCallback() {

			@Override
			public void onResult(JSONObject resultData, int status) {

				// Both the HTTP 200 and the success flag are required. A 200 response with success
				// false takes the failure branch, just as a network error does.
				if (status == 200 && resultData.optBoolean("success")) {
					JSONObject data = resultData;
					// The whole response, not a part of it, is passed to AccountLoginTask, which
					// TaskExecutor runs with an empty argument array.
					TaskExecutor.executeStrings(new AccountLoginTask(activity, data), new String[0], true);
				} else {
					Toast.makeText(activity.getApplicationContext(), R.string.setup_failed_relogin, Toast.LENGTH_LONG).show();
					activity.showAppPage();
				}
			}
		}, ServerRequestTask.POST, true).execute(postObject);

	}

	/**
	 * Uses the same envelope shape as the self-service path, but with the names swapped. Here
	 * postData is the inner payload (token, login_type, multiAccount, deviceInfo) and data is the
	 * outer {url, data} object that gets posted.
	 */
	private void loginWithSso(final String token, final String type) {
		JSONObject postData = new JSONObject();
		JSONObject data = new JSONObject();

		CalronoHelper.putSafe(postData, "token", token);
		CalronoHelper.putSafe(postData, "login_type", type);
		CalronoHelper.putSafe(postData, "multiAccount", 1);
		CalronoHelper.putSafe(postData, "deviceInfo", DeviceInfo.collectNetworkInfo(activity.getApplicationContext()));

		CalronoHelper.putSafe(data, "url", ApiUrls.getAppUrl());
		CalronoHelper.putSafe(data, "data", postData);

		new ServerRequestTask(activity.getApplicationContext(), new ResultCallback() {

			@Override
			public void onResult(JSONObject resultData, int status) {

				if (status == 200 && resultData.optBoolean("success")) {

					TaskExecutor.executeStrings(new AccountLoginTask(activity, resultData), new String[0], true);
				} else {
					Toast.makeText(activity.getApplicationContext(), R.string.setup_failed_relogin, Toast.LENGTH_LONG).show();
					activity.showAppPage();
				}
			}
		}, ServerRequestTask.POST, true).execute(data);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared-element transitions exist only from API 21. On older devices no enter transition
		// is set.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			@SuppressLint("TransitionInflaterCompat") Transition changetransform =
					TransitionInflater.from(getContext()).
							inflateTransition(android.R.transition.move);
			changetransform.setDuration(400);

			TransitionSet set = new TransitionSet();
			// A duration set on the TransitionSet applies to its child transitions, so both bounds
			// and transform changes run for 1000 ms.
			set.setDuration(1000);
			ChangeBounds transition1 = new ChangeBounds();
			ChangeTransform transition2 = new ChangeTransform();
			set.addTransition(transition1);
			set.addTransition(transition2);
			// The enter transition applied is this set; changetransform above is not the one that
			// gets set.
			setSharedElementEnterTransition(set);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// This runs because setHasOptionsMenu(true) is called in onCreateView. It hides the host's
		// toolbar while this screen shows.
		activity.toolbar.setVisibility(View.GONE);
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.login_verified_fragment, container, false);
		setHasOptionsMenu(true);

		// Must be assigned before handleArguments, which reads activity. The host must be a
		// CalronoLoginActivity, or this cast throws.
		activity = (CalronoLoginActivity) getActivity();
		// The login is sent only on a fresh creation. When the fragment is restored from saved
		// state or its view is rebuilt, savedInstanceState or loginRequested blocks a second
		// request.
		if (!loginRequested && savedInstanceState == null) {
			loginRequested = true;
			handleArguments();
		}

		RelativeLayout circleLayout = (RelativeLayout) rootView.findViewById(R.id.circleLayout);
		iconSection = (RelativeLayout) rootView.findViewById(R.id.iconSection);

		iconImage1 = (ImageView) rootView.findViewById(R.id.image1);
		iconImage2 = (ImageView) rootView.findViewById(R.id.image2);
		iconImage3 = (ImageView) rootView.findViewById(R.id.image3);
		iconImage4 = (ImageView) rootView.findViewById(R.id.image4);

		// Start the animations after a short delay
		rootView.postDelayed(new Runnable() {

			@Override
			public void run() {
				startIconAnimations();

				// Turns the icon section a full 360 degrees around its own center every 14 s,
				// repeating without end, at constant speed.
				final RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotation.setDuration(14000);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new LinearInterpolator());
				rotation.setRepeatCount(Animation.INFINITE);

				iconSection.startAnimation(rotation);
			}
		}, 1000);

		return rootView;
	}

	/**
	 * Builds a scale about the view's center, from fromScale to toScale on both axes. It repeats
	 * forever in reverse mode, so each cycle shrinks for duration ms and then grows back for
	 * duration ms.
	 */
	public Animation createScaleAnimation(float fromScale, float toScale, float toTranslateBy, final int duration,
			final int startDelay) {
		ScaleAnimation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		animation.setDuration(duration);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);

		return animation;
	}
}
