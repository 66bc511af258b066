/*
 * Listens for SMS Retriever results. On success it cuts a six-character code out of the message
 * text and re-broadcasts it with the action "otp-received", first through LocalBroadcastManager
 * and then as an ordinary broadcast limited to this app's package; timeouts are only logged.
 */
package mobi.calrono.app.otp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class MySMSBroadcastReceiver extends BroadcastReceiver {

    private void broadcastOtp(Context context, String messageBody) {
        if (context != null) {
            Intent intent = new Intent("otp-received"); // put a tag
            // Takes the characters at indices 4 through 9, six in all, so the message body must be
            // at least 10 characters long or substring throws.
            String otp = messageBody.substring(4, 10);
            intent.putExtra("otp", otp);
            Log.d("calrono", "broadcasting OTP");
            intent.setAction("otp-received"); // put a tag
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // Set after the local send, so only the second, system-wide broadcast is limited to
            // this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Other actions are ignored, and only SUCCESS and TIMEOUT status codes are handled; any other
     * status falls through the switch with no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    String messageBody = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Log.d("calrono", "YOUR OTP IS RECEIVED");

                    // Extract the one-time code from the message and broadcast it
                    broadcastOtp(context, messageBody);
                    break;
                case CommonStatusCodes.TIMEOUT:
                    // Waiting for SMS timed out
                    Log.d("calrono", "YOUR OTP IS TIMED OUT");
                    break;
            }
        }

    }

}
