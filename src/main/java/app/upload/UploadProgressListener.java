/*
 * Turns the running byte count from the upload stream into a whole percentage for the task's
 * status listener.
 */
package app.upload;

import com.milatro.listener.StatusListener;

public class UploadProgressListener implements ProgressMultipartEntity.ProgressCallback {
    public final FileUploadTask request;
    public final StatusListener listener;

    public UploadProgressListener(FileUploadTask request,
                                  StatusListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void reportProgress(long bytesWritten) {
        if (listener != null) {
            // 2500 of 10000 bytes gives 25.0, reported as 25; the int cast truncates, so 99.9
            // reports 99.
            float percent = (bytesWritten / (float) request.contentLength) * 100;
            listener.onProgress((int) percent);
        }
    }
}
