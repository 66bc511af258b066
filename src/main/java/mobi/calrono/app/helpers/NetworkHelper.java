package mobi.calrono.app.helpers;

/**
 * The leave landing screen's name for NetworkUtils.
 */
public class NetworkHelper extends NetworkUtils {
}
