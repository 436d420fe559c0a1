// Stand-in for downloads.manager.core.DownloadStatusListener, the listener of a private fork of
// ThinDownloadManager that no registry serves. Every callback arrives on the main thread.
package downloads.manager.core;

public interface DownloadStatusListener {
    void onDownloadComplete(DownloadRequest request);

    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    /** Arguments in this order: size of the whole file, bytes received so far, percent. */
    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);
}
