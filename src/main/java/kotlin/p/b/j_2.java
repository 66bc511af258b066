/*
 * An empty marker interface in kotlin.p.b that declares no methods at all.
 */
package kotlin.p.b;

public interface j_2 {
}
