// Stand-in for downloads.manager.core.DownloadManager (private ThinDownloadManager fork, not served)
// and, through com.thin.downloadmanager.ThinDownloadManager, for ThinDownloadManager 1.x: one small
// HTTP downloader. Each request is fetched with HttpURLConnection on a worker thread and written to
// its destination path (through the request's Decryptor, if any); callbacks are posted to the main
// looper. Error codes: 1001 file, 1002 HTTP status, 1004 transfer, 1007 bad URI, 1008 cancelled.
package downloads.manager.core;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager {
    private static final int ERROR_FILE = 1001;
    private static final int ERROR_HTTP_CODE = 1002;
    private static final int ERROR_TRANSFER = 1004;
    private static final int ERROR_URI = 1007;
    private static final int ERROR_CANCELLED = 1008;

    private final ExecutorService workers;
    private final AtomicInteger lastId = new AtomicInteger();

    public DownloadManager(int threads) {
        workers = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "DownloadManager");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Queues the request and returns its id. */
    public int add(final DownloadRequest request) {
        // The request is not null-checked here, unlike ThinDownloadManager, whose add throws
        // IllegalArgumentException for a null request; here a null request fails later on the
        // worker thread, and its id is still returned.
        workers.execute(() -> download(request));
        // The id is only returned and not stored on the request, unlike ThinDownloadManager, which
        // also sets it on the request it queues.
        return lastId.incrementAndGet();
    }

    private void download(final DownloadRequest request) {
        URL url;
        File file;
        try {
            url = new URL(request.uri.toString());
            file = new File(request.destination.getPath());
        } catch (Exception e) {
            fail(request, null, ERROR_URI, "Bad URI: " + e.getMessage());
            return;
        }
        if (request.cancelled) {
            fail(request, null, ERROR_CANCELLED, "Download cancelled");
            return;
        }
        HttpURLConnection connection = null;
        File written = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(request.policy.timeoutMillis);
            connection.setReadTimeout(request.policy.timeoutMillis);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                fail(request, null, ERROR_HTTP_CODE, "Unhandled HTTP response: " + status + " " + connection.getResponseMessage());
                return;
            }
            long total = connection.getContentLengthLong();
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                fail(request, null, ERROR_FILE, "Cannot write " + file + ": " + e.getMessage());
                return;
            }
            written = file;
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream o = out) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (request.cancelled) {
                        fail(request, written, ERROR_CANCELLED, "Download cancelled");
                        return;
                    }
                    byte[] data = request.decryptor == null ? buffer : request.decryptor.decrypt(buffer, read, done);
                    o.write(data, 0, read);
                    done += read;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent || total <= 0) {
                        lastPercent = percent;
                        progress(request, total < 0 ? done : total, done, percent);
                    }
                }
            }
            if (total >= 0 && done < total) {
                fail(request, written, ERROR_TRANSFER, "Connection closed after " + done + " of " + total + " bytes");
                return;
            }
            post(() -> {
                if (request.listener != null) request.listener.onDownloadComplete(request);
            });
        } catch (IOException e) {
            fail(request, written, ERROR_TRANSFER, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void progress(final DownloadRequest request, final long total, final long done, final int percent) {
        post(() -> {
            if (request.listener != null) request.listener.onProgress(request, total, done, percent);
        });
    }

    /** Drops a partly written file, then reports the failure. */
    private void fail(final DownloadRequest request, File written, final int code, final String message) {
        if (written != null) written.delete();
        post(() -> {
            if (request.listener != null) request.listener.onDownloadFailed(request, code, message);
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
