/*
 * Wraps an HTTP entity so that writing its body reports progress to a listener after every write,
 * as a percentage of the content length.
 */
package mobi.calrono.app.feeds;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntity extends HttpEntityWrapper {

   public interface ProgressListener {
        void onProgress(float percent);
    }

    private ProgressListener listener;

    public ProgressHttpEntity(HttpEntity wrapped, ProgressListener listener) {
        super(wrapped);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A stream that is already a ProgressOutputStream is reused, so its bytes are not counted
        // twice.
        wrappedEntity.writeTo(out instanceof ProgressOutputStream ?
                              out :
                              new ProgressOutputStream(out, listener, getContentLength()));
    }

    public static class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;
        private long totalBytes;

        public ProgressOutputStream(OutputStream out, ProgressListener listener, long totalBytes) {
            super(out);
            this.listener = listener;
            this.bytesWritten = 0l;
            this.totalBytes = totalBytes;
        }

        private float computePercent() {
            // For example, 512 of 2048 bytes gives 25.0; a total of 0 gives Infinity or NaN in
            // float math rather than an exception.
            return ((float)bytesWritten / totalBytes) * 100f;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Writing straight to out, not through super, keeps FilterOutputStream from routing
            // the bytes back into the other overrides and counting them again.
            out.write(buffer, offset, length);
            this.bytesWritten += length;
            listener.onProgress(this.computePercent());
        }

        @Override
        public void write(byte[] b) throws IOException {
            out.write(b);
            this.bytesWritten += b.length;
            listener.onProgress(this.computePercent());
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.bytesWritten++;
            listener.onProgress(this.computePercent());
        }
    }
}
