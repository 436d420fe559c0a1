// Stand-in for downloads.manager.core.DownloadRequest (private ThinDownloadManager fork with a
// per-chunk Decryptor, not served): what to fetch, where to write it, who to tell. DownloadManager
// runs it.
package downloads.manager.core;

import android.net.Uri;

public class DownloadRequest {

    /**
     * Turns each chunk read from the network into the bytes written to the file; the first read
     * bytes of the returned array are written. offset is the chunk's position in the file.
     */
    public interface Decryptor {
        byte[] decrypt(byte[] buffer, int read, long offset);
    }

    final Uri uri;
    Uri destination;
    RequestPolicy policy = new RequestPolicy();
    DownloadStatusListener listener;
    Decryptor decryptor;
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setPolicy(RequestPolicy policy) {
        this.policy = policy;
        return this;
    }

    public DownloadRequest setDestinationUri(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadRequest setDecryptor(Decryptor decryptor) {
        this.decryptor = decryptor;
        return this;
    }

    /** Stops the transfer at its next chunk; the listener then gets onDownloadFailed (1008). */
    public void cancel() {
        cancelled = true;
    }
}
