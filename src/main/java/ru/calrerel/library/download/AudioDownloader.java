/*
 * Downloads a prayer's audio in two stages: a background LinkFetchThread asks RestClient for the
 * audio URL, then posts back to the thread that called startDownload, where downloadFile queues a
 * DownloadRequest with the DownloadManager. The request's status callbacks forward completion,
 * failure and progress to the optional listener, and this object is registered as the request's
 * decryptor, so decrypt XORs each chunk with a fixed key. Shared state is the current request, the
 * current fetch thread and totalBytes, which progress updates and completion reports.
 */
package ru.calrerel.library.download;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import downloads.manager.core.DownloadManager;
import downloads.manager.core.DownloadRequest;
import downloads.manager.core.DownloadStatusListener;
import downloads.manager.core.RequestPolicy;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.network.RestClient;

/**
 * The listener, request, fetch thread and totalBytes are plain fields with no locking, and the
 * posted callbacks touch them on the Handler's thread.
 */
public class AudioDownloader implements DownloadRequest.Decryptor {

    private DownloadListener listener;

    private DownloadManager downloadManager;
    private Prayer prayer;
    private DownloadRequest request;
    /**
     * Last total size reported by onProgress; stays 0 if the download completes without any
     * progress callback.
     */
    private long totalBytes;

    public interface DownloadListener {
        void onDownloadComplete(Prayer prayer, long downloadedBytes);

        void onDownloadFailed(Prayer prayer, int errorCode, String message);

        void onDownloadProgress(Prayer prayer, long total, long downloaded,
                                int progress);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public AudioDownloader(DownloadManager downloadManager, Prayer prayer) {
        this.downloadManager = downloadManager;
        this.prayer = prayer;
    }

    @Override
    public byte[] decrypt(byte[] buffer, int read, long offset) {
        // The output matches buffer's full length, but only the first read bytes are filled; the
        // rest stay zero, as does the whole array if the key cannot be encoded.
        byte[] decoded = new byte[buffer.length];

        try {
            byte[] key = "ofyDKYpRE8gtfRR1uaWdjwlA6u0EgITj8PDnENk07bAbKIwPWOEqJowqerKZ5nCdbkaWn0FD1kM3REkVkFAAJiKrOwc08otDfhOrXvSz3A2XWHMKavIitDBXhGkmbRgCvywuz9qzrB0IuvOr46roq2eRKxflck7s30GGLNX6aCJt7gjzXqcLLLwezB8wY3Oa7H8k5EFlTBOqZMquoTTggpk5peE9pee0MDFHQb9CHF2SGQE3SaVpJYok6GDeM3al"
                    .getBytes("UTF-8");
            int keySize = key.length;

            int position = 0;
            while (position < read) {
                int blockSize = Math.min(1024, read - position);
                for (int i = 0; i < blockSize; i++) {
                    // The key index uses i, the index inside the current 1024-byte block, plus
                    // offset, so each block starts again at key[offset % keySize] rather than
                    // continuing where the previous block stopped.
                    long keyIndex = (i + offset) % keySize;
                    decoded[position + i] = (byte) (buffer[position + i] ^ key[(int) keyIndex]);
                }
                position += blockSize;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("AudioDownloader", e.getMessage());
        }

        return decoded;
    }

    private LinkFetchThread fetchThread;

    /**
     * Interrupts any earlier fetch thread before starting a new one; the old thread only checks
     * the flag after its URL call returns, so it posts no download once interrupted. The prayer
     * passed here is used for link-fetch failures, while download callbacks report the prayer
     * given to the constructor.
     */
    public void startDownload(Prayer prayer, String targetPath) {
        if (fetchThread != null) {
            LinkFetchThread t = fetchThread;
            fetchThread = null;
            t.interrupt();
        }
        fetchThread = new LinkFetchThread(prayer, targetPath);
        fetchThread.start();
    }

    private class LinkFetchThread extends Thread {
        private String targetPath;
        private Handler handler;
        private Prayer prayer;

        public LinkFetchThread(Prayer prayer, String targetPath) {
            this.prayer = prayer;
            this.targetPath = targetPath;
            // Handler() binds to the Looper of the thread calling startDownload, so that thread
            // needs a Looper and receives both the download start and the link-fetch failure
            // callback.
            handler = new Handler();
        }

        @Override
        public void run() {
            RestClient client = new RestClient();
            try {
                final String audioUrl = client.buildAudioUrl(prayer);
                if (isInterrupted()) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getAudioDownloader().downloadFile(audioUrl, targetPath);
                    }
                });
            } catch (IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDownloadFailed(prayer, -1,
                                    "Error get audio link from server");
                        }
                    }
                });
                return;
            }
        }

        final AudioDownloader getAudioDownloader() {
            return AudioDownloader.this;
        }
    }

    private void downloadFile(String audioUrl, String targetPath) {
        // Cancels the previous request first, so starting a new download stops any earlier one
        // that is still running.
        cancel();

        Uri audioUri = Uri.parse(audioUrl);
        Uri targetUri = Uri.parse(targetPath);

        // Creates missing parent directories so the download manager can write the target file;
        // getParentFile returns null if targetPath has no parent directory.
        new File(targetPath).getParentFile().mkdirs();

        DownloadRequest req = new DownloadRequest(audioUri);
        req.setPolicy(new RequestPolicy());
        req.setDestinationUri(targetUri);
        req.setStatusListener(new DownloadStatusListener() {
            @Override
            public void onDownloadComplete(DownloadRequest download) {
                Log.d("AudioDownloader", "File " + targetPath
                        + " downloaded. Now file will encrypted");
                if (listener != null) {
                    listener.onDownloadComplete(prayer, totalBytes);
                }
            }

            @Override
            public void onDownloadFailed(DownloadRequest download, int errorCode,
                          String errorMessage) {
                Log.e("AudioDownloader", "File " + targetPath
                        + " download failed. Code: "
                        + String.valueOf(errorCode) + "Message: " + errorMessage);
                if (listener != null) {
                    listener.onDownloadFailed(prayer, errorCode, errorMessage);
                }
            }

            @Override
            public void onProgress(DownloadRequest download, long total,
                          long downloaded, int progress) {
                // Caches the total so that onDownloadComplete can report a byte count, since its
                // own callback only receives the request.
                totalBytes = total;
                if (listener != null) {
                    listener.onDownloadProgress(prayer, total, downloaded,
                            progress);
                }
            }
        });
        request = req;
        request.setDecryptor(this);
        downloadManager.add(request);
    }

    /**
     * Cancels only the queued request; a link fetch still running is not stopped and will start a
     * new download when it finishes.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }

}
