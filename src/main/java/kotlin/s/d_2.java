/*
 * A subtype of KCallable that adds no members of its own.
 */
package kotlin.s;

public interface d_2 extends kotlin.reflect.KCallable {
}
