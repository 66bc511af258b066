/*
 * An untyped two-argument function type whose method c maps two Objects to a result.
 */
package kotlin.p.b;

public interface p {
    Object c(Object p1, Object p2);
}
