/*
 * Declares an okhttp3 contract whose methods take Request or Response objects and return okio Sink
 * or Source, a RealConnection, a Response.Builder or a long.
 */
package okhttp3.g0.e;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

import okio.Sink;
import okio.Source;

public interface d_2 {
    /**
     * Evaluated once when the interface initializes; its value is always true.
     */
    boolean begin$ = begin$();

    // Touches the nested holder so it is initialized together with the interface.
    static boolean begin$() {
        a instance = a.a;
        return true;
    }

    void a();

    void b(Request request);

    Source c(Response response);

    void cancel();

    Response.Builder d(boolean expectContinue);

    RealConnection e();

    void f();

    long g(Response response);

    Sink h(Request request, long contentLength);

    final class a {
        /**
         * Sole instance, created when a loads; the private constructor blocks any other.
         */
        static final a a = new a();

        private a() {}
    }
}
