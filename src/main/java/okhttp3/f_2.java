package okhttp3;

/**
 * Extends Cloneable; nested a builds instances from a Request request.
 */
public interface f_2 extends Cloneable {
    void N(Callback responseCallback);

    void cancel();

    boolean e();

    Response j();

    Request l();

    interface a {
        f_2 a(Request request);
    }
}
