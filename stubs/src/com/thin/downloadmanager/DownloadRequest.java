// Stand-in for com.thin.downloadmanager.DownloadRequest (ThinDownloadManager 1.x, not served): a
// downloads.manager.core.DownloadRequest with thin's setter names.
package com.thin.downloadmanager;

import android.net.Uri;

import downloads.manager.core.DownloadStatusListener;

public class DownloadRequest extends downloads.manager.core.DownloadRequest {

    public DownloadRequest(Uri uri) {
        super(uri);
    }

    /**
     * Accepts only a DefaultRetryPolicy, whereas the library's setRetryPolicy takes any
     * RetryPolicy.
     */
    public DownloadRequest setRetryPolicy(DefaultRetryPolicy policy) {
        setPolicy(policy);
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        setDestinationUri(destination);
        return this;
    }

    public DownloadRequest setStatusListener(final DownloadStatusListenerV1 listener) {
        setStatusListener(new DownloadStatusListener() {
            @Override
            public void onDownloadComplete(downloads.manager.core.DownloadRequest request) {
                listener.onDownloadComplete(DownloadRequest.this);
            }

            @Override
            public void onDownloadFailed(downloads.manager.core.DownloadRequest request, int errorCode, String errorMessage) {
                listener.onDownloadFailed(DownloadRequest.this, errorCode, errorMessage);
            }

            @Override
            public void onProgress(downloads.manager.core.DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
                listener.onProgress(DownloadRequest.this, totalBytes, downloadedBytes, progress);
            }
        });
        return this;
    }
}
