package mobi.calrono.app.helpers;

/**
 * The leave inbox's name for NetworkUtils.
 */
public class ConnectivityHelper extends NetworkUtils {
}
