/*
 * Static location-permission check. A grant of coarse location alone is enough to make it return
 * false.
 */
package mobi.calrono.app;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

	// True when neither fine nor coarse location has been granted
	public static boolean isLocationPermissionDenied(Context context) {
		if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}
}
