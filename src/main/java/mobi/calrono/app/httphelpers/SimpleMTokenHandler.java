/*
 * Reacts to a reply flagged as a token problem: token_expired starts a background renewal that
 * reruns the request, and token_invalid shows a logout notice and logs out. A reply with neither
 * flag is ignored.
 */
package mobi.calrono.app.httphelpers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class SimpleMTokenHandler {

	public void handle(final Context context, final RetryableRequest request, final JSONObject json) {
		
		Log.d("calrono","inside SimpleMTokenHandler.handle with serverResponse ->" + json.toString());
		// token_expired is checked first, so a reply carrying both flags renews rather than logs
		// out.
		if(json.optBoolean("token_expired")) {
            MTokenRenewer.renewMTokenAndRetry(context, request);
		} else if(json.optBoolean("token_invalid")) {
            Toast.makeText(context, R.string.logout_info,Toast.LENGTH_LONG).show();
            CalronoHelper.logout(context);
		}
	}
}
