package okhttp3;

/**
 * Extends Cloneable; nested a builds instances from a b0 request.
 */
public interface f_2 extends Cloneable {
    void N(g_2 responseCallback);

    void cancel();

    boolean e();

    d0 j();

    b0 l();

    interface a {
        f_2 a(b0 request);
    }
}
