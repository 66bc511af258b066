/*
 * Collects every byte of the stream into memory in 8 KB chunks and decodes the result as UTF-8. A
 * read error prints its trace and returns null rather than partial text.
 */
package mobi.calrono.app.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response stream into text (UTF-8). The stream is left open.
 */
public class StreamUtils {

    public static String readStream(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = inputStream.read(buffer)) != -1) out.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Falls back to the platform default charset if UTF-8 decoding is refused.
            return out.toString();
        }
    }

    public static String readToString(InputStream inputStream) {
        return readStream(inputStream);
    }
}
