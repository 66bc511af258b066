/*
 * Exposes the static a(File) of f_2 under this class by direct delegation.
 */
package kotlin.o;

import java.io.File;

public final class b extends f_2 {
    public static String a(File file) {
        return f_2.a(file);
    }
}
