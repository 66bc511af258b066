package okhttp3;

public interface x {
    /**
     * Implicitly static final; evaluated once when x is initialized.
     */
    boolean begin$ = begin$();

    // Touches the nested holder so it is initialized together with the interface.
    static boolean begin$() {
        b instance = b.a;
        return true;
    }

    Response a(a chain);

    interface a {
        Response a(Request request);

        Connection b();

        f_2 call();

        Request l();
    }

    /**
     * Private constructor keeps a as the only instance.
     */
    final class b {
        static final b a = new b();

        private b() {}
    }
}
