/*
 * Acts on token flags in a server response: an expired token is renewed and the retryable request
 * handed over, while an invalid one triggers logout.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.httphelpers.MTokenRenewer;

import org.json.JSONObject;

public class TokenResponseHandler {
    /**
     * Handles token errors in a server response: renews an expired
     * token, logs out on an invalid one.
     */
    public void handle(Context context, Retryable retryable, JSONObject response){
        Log.d("calrono", "inside SimpleMTokenHandler.handle with serverResponse ->"+response.toString());
        // token_expired is checked first; optBoolean yields false for missing keys, so a response
        // with neither flag changes nothing.
        if(response.optBoolean("token_expired")){
            MTokenRenewer.renewMToken(context, retryable);
        } else if(response.optBoolean("token_invalid")) {
            Toast.makeText(context, context.getString(R.string.logout_info), Toast.LENGTH_LONG).show();
            CalronoHelper.logout(context);
        }
    }
}
