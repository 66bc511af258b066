/*
 * Holds one static request code value shared across the package.
 */
package mobi.calrono.app.leavemanagement;

public class LeaveConstants {
	
	public static int REQUEST_CODE = 101;

}
