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

    d0 a(a chain);

    interface a {
        d0 a(b0 request);

        j_2 b();

        f_2 call();

        b0 l();
    }

    /**
     * Private constructor keeps a as the only instance.
     */
    final class b {
        static final b a = new b();

        private b() {}
    }
}
