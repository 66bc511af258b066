/*
 * A stateless static facade that extends j_2 and passes every call straight through. Method a
 * forwards to h_2.a, and each other method forwards to the j_2 method of the same name. All
 * arguments are passed on exactly as given, including g's flags and extra.
 */
package kotlin.t;

import java.util.Iterator;
import java.util.List;

import kotlin.p.b.l;

public final class e_2 extends j_2 {

    public static <T> d_2<T> a(Iterator<? extends T> receiver) {
        return h_2.a(receiver);
    }

    public static <T> Iterable<T> c(d_2<? extends T> receiver) {
        return j_2.c(receiver);
    }

    public static <T> d_2<T> d(d_2<? extends T> receiver, int n) {
        return j_2.d(receiver, n);
    }

    public static String g(d_2 receiver, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit,
            CharSequence truncated, l transform, int flags, Object extra) {
        return j_2.g(receiver, separator, prefix, postfix, limit, truncated, transform, flags, extra);
    }

    /**
     * transform is an l, a single-argument function from T to R.
     */
    public static <T, R> d_2<R> h(d_2<? extends T> receiver, l<? super T, ? extends R> transform) {
        return j_2.h(receiver, transform);
    }

    public static <T> List<T> j(d_2<? extends T> receiver) {
        return j_2.j(receiver);
    }
}
