// Stand-in for com.thin.downloadmanager.DefaultRetryPolicy (ThinDownloadManager 1.x, not served):
// the core request policy under thin's name.
package com.thin.downloadmanager;

import downloads.manager.core.RequestPolicy;

/**
 * No retries here, unlike ThinDownloadManager's DefaultRetryPolicy.
 */
public class DefaultRetryPolicy extends RequestPolicy {
}
