package okhttp3.g0.e;

import okhttp3.b0;
import okhttp3.d0;
import okhttp3.internal.connection.RealConnection;

import okio.x;
import okio.z;

public interface d_2 {
    /**
     * Implicitly static final; its initializer runs begin$(), which loads holder a with this
     * interface.
     */
    boolean begin$ = begin$();

    // Touches the nested holder so it is initialized together with the interface.
    static boolean begin$() {
        a instance = a.a;
        return true;
    }

    void a();

    void b(b0 request);

    z c(d0 response);

    void cancel();

    d0.a d(boolean expectContinue);

    RealConnection e();

    void f();

    long g(d0 response);

    x h(b0 request, long contentLength);

    /**
     * Private constructor keeps a.a the only instance of a.
     */
    final class a {
        static final a a = new a();

        private a() {}
    }
}
