/*
 * Declares operations that each take a java.io.File: three hand back okio x or z values and may
 * throw FileNotFoundException, others return boolean, long or nothing, and constant a holds an
 * instance of class a.
 */
package okhttp3.g0.g;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.x;
import okio.z;

public interface b {
    b a = new a();

    z a(File file) throws FileNotFoundException;

    x b(File file) throws FileNotFoundException;

    void c(File file) throws IOException;

    boolean d(File file);

    void e(File file, File file2);

    void f(File file);

    x g(File file) throws FileNotFoundException;

    long h(File file);
}
