package mobi.calrono.app.network;

/**
 * The report form's name for Callback.
 */
public interface ApiCallback<T> extends Callback<T> {
}
