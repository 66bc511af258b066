/*
 * Counts down and, on each tick, writes the time left as minutes and zero-padded seconds into a
 * text view. When the time runs out it calls the fragment's onResendTimeout.
 */
package mobi.calrono.app.login;

import android.os.CountDownTimer;
import android.widget.TextView;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.landing.OtpVerifyFragment;

public class ResendCountdownTimer extends CountDownTimer {
	
	OtpVerifyFragment finishCallback;
	TextView timerText;

	public ResendCountdownTimer(long millisInFuture, long countDownInterval, OtpVerifyFragment finishCallback, TextView timerText) {
		super(millisInFuture, countDownInterval);
		this.finishCallback = finishCallback;
		this.timerText = timerText;
	}

	@Override
	public void onFinish() {
		finishCallback.onResendTimeout();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		
		long seconds = (millisUntilFinished/1000) % 60;
		String floating = "";
		
		if(seconds < 10){
			floating = "0";
		}
		
		// For example, 75000 ms left gives 1 minute and 15 seconds, shown as "01 : 15" followed by
		// the min string. Minutes always get a leading "0", so ten or more minutes show three
		// digits.
		timerText.setText("0"+ (millisUntilFinished/1000) / 60 +" : "+ floating + seconds + CalronoApplication.getInstance().getString(R.string.min));
	}

}
