/*
 * Reports whether the device has an active network.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtils {


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        Log.d("calrono", activeNetworkInfo != null ? "" + activeNetworkInfo.getType() : "" + null);

        // True for any active network info, whatever its type; the type is only logged, and "null"
        // is logged when there is none.
        return activeNetworkInfo != null;
    }
}
