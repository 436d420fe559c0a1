// Stand-in for com.thin.downloadmanager.ThinDownloadManager (ThinDownloadManager 1.x, not served by
// any registry). It is the downloads.manager.core.DownloadManager, so the one instance the app makes
// also carries its audio downloads; add(...) takes this package's DownloadRequest, a core request.
package com.thin.downloadmanager;

import downloads.manager.core.DownloadManager;

public class ThinDownloadManager extends DownloadManager {
    public ThinDownloadManager(int threadPoolSize) {
        super(threadPoolSize);
    }
}
