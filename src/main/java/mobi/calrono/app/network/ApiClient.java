package mobi.calrono.app.network;

/**
 * The report form's name for RetrofitFactory.
 */
public class ApiClient extends RetrofitFactory {
}
