/*
 * A single-argument function type whose method b maps a P1 argument to R.
 */
package kotlin.p.b;

public interface l<P1, R> {
    R b(P1 p1);
}
