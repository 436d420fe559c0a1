// Stand-in for downloads.manager.core.RequestPolicy (private ThinDownloadManager fork, not served):
// the connect and read timeout that DownloadManager applies to a request.
package downloads.manager.core;

public class RequestPolicy {
    final int timeoutMillis = 15000;
}
