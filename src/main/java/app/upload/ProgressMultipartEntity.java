/*
 * Wraps the output stream during writeTo so each write passes the running byte total to a
 * callback. Each writeTo call builds a new wrapper, so the count starts again from 0.
 */
package app.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

    public final ProgressCallback listener;

    public ProgressMultipartEntity(ProgressCallback listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, listener));
    }

    public static class ProgressOutputStream extends FilterOutputStream {

        public final ProgressCallback listener;
        public long bytesWritten;

        public ProgressOutputStream(OutputStream out, ProgressCallback listener) {

            super(out);
            this.listener = listener;
            this.bytesWritten = 0;

        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Counted only after the underlying write returns; writes of 4096 then 100 bytes
            // report 4096 then 4196.
            out.write(buffer, offset, length);
            bytesWritten += length;
            listener.reportProgress(bytesWritten);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            listener.reportProgress(bytesWritten);
        }
    }

    public interface ProgressCallback {
        void reportProgress(long bytesWritten);
    }
}
