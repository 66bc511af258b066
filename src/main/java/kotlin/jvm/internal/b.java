/*
 * Wraps an array in an ArrayIterator after checkNotNullParameter rejects a null array.
 */
package kotlin.jvm.internal;

import java.util.Iterator;

public final class b {
    public static final <T> Iterator<T> a(T[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        return new ArrayIterator<>(array);
    }
}
