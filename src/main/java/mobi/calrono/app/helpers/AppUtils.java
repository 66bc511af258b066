package mobi.calrono.app.helpers;

/**
 * The messaging notifications' and the project form's name for CommonHelper.
 */
public class AppUtils extends CommonHelper {
}
