/*
 * Task whose f runs the wrapped kotlin block once and returns -1, passing only the last two
 * constructor arguments to superclass a.
 */
package okhttp3.g0.d;

public final class c extends a {
    final kotlin.p.b.a e;

    public c(kotlin.p.b.a block, String name, boolean cancelable, String cancellable$innerAdapter, boolean useLongDelay) {
        super(cancellable$innerAdapter, useLongDelay);
        this.e = block;
    }

    @Override // okhttp3.g0.d.a
    public long f() {
        this.e.a();
        return -1L;
    }
}
