/*
 * Downloads prayer audio and prayer text through one ThinDownloadManager, created with a pool size
 * of 2, and reports start, progress, completion and failure to registered listeners. Audio
 * requests are tracked per prayer in activePrayers and grouped by library. activeLibraries and
 * libraryProgress hold one entry for each library that has at least one prayer in flight, and a
 * library's byte total grows as its prayers are queued. The private DownloadListener takes
 * AudioDownloader callbacks, writes the result to the stored prayer, and drops a library's entries
 * once its last active prayer ends. Text downloads go straight to the download manager and notify
 * only TextListeners.
 */
package ru.calrerel.library.download;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.events.FileManager;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.AppConfig;

public class PrayerDownloader  {

    /**
     * Created lazily by getInstance; all the lists and maps below are shared through this one
     * object.
     */
    private static PrayerDownloader sharedInstance;

    /**
     * Shared by audio downloads, through AudioDownloader, and by text downloads in
     * updatePrayerText.
     */
    private ThinDownloadManager downloadManager = new ThinDownloadManager(2);
    /**
     * Prayers whose audio request is queued and has not yet completed or failed. It is used to
     * reject duplicate requests and to decide when a library is finished.
     */
    private List<Prayer> activePrayers = new ArrayList<>();
    /**
     * One entry per library that has at least one active prayer, added when its first prayer is
     * queued.
     */
    private List<Library> activeLibraries = new ArrayList<>();
    /**
     * Keyed the same way as activeLibraries; both are added together in downloadPrayerAudio and
     * removed together in removeIfLibraryFinished, so a library has an entry here exactly when it
     * is listed there.
     */
    private HashMap<Library, DownloadProgress> libraryProgress = new HashMap<>();

    private List<PrayerListener> prayerListeners = new ArrayList<>();
    private List<LibraryListener> libraryListeners = new ArrayList<>();
    private List<TextListener> textListeners = new ArrayList<>();

    /**
     * Scans activePrayers for any prayer of the same library. Callers remove the finished prayer
     * first, so a match means other prayers of that library are still in flight. When none remain,
     * the library's entries are dropped and true is returned. Example: library L has A and B
     * queued; after A completes and is removed, B still matches, so L is kept and the result is
     * false.
     */
    private boolean removeIfLibraryFinished(Prayer prayer) {
        boolean hasActivePrayer = false;

        for (int i = 0; i < activePrayers.size(); i++) {
            if (activePrayers.get(i).getLibrary().equals(prayer.getLibrary())) {
                hasActivePrayer = true;
                break;
            }
        }

        if (!hasActivePrayer) {
            activeLibraries.remove(prayer.getLibrary());
            libraryProgress.remove(prayer.getLibrary());
        }

        return !hasActivePrayer;
    }

    public static PrayerDownloader getInstance() {
        if (sharedInstance == null) sharedInstance = new PrayerDownloader();
        return sharedInstance;
    }

    /**
     * Uses Library.equals, so any instance equal to a queued library counts.
     */
    public boolean isLibraryDownloading(Library library) {
        for (int i = 0; i < activeLibraries.size(); i++) {
            if (activeLibraries.get(i).equals(library)) return true;
        }
        return false;
    }

    public void removePrayerListener(PrayerDownloader.PrayerListener listener) {
        prayerListeners.remove(listener);
    }

    public void removeLibraryListener(PrayerDownloader.LibraryListener listener) {
        libraryListeners.remove(listener);
    }

    /**
     * totalBytes is the sum of the audio sizes of the library's queued prayers, minus those that
     * failed. bytesByPrayer holds the latest downloaded count reported for each prayer.
     */
    private class DownloadProgress {
        long totalBytes;
        HashMap<Prayer, Long> bytesByPrayer = new HashMap<>();

    }

    /**
     * True from the moment downloadPrayerAudio queues the prayer until its completion or failure
     * callback removes it.
     */
    public boolean isPrayerDownloading(Prayer prayer) {
        for (int i = 0; i < activePrayers.size(); i++) {
            if (activePrayers.get(i).equals(prayer)){
                return true;
            }
        }
        return false;
    }

    /**
     * Queues one prayer's audio for download to path, after notifying library listeners and then
     * prayer listeners. It returns early, notifying no one, when the prayer is already active, or
     * when it is marked downloaded and its server audio version equals its local one. downloadType
     * is stored on the prayer before the download starts.
     */
    public void downloadPrayerAudio(Prayer prayer, String path, int downloadType) {
        prayer.refresh();
        if (activePrayers.indexOf(prayer) > -1 ) {
            Log.d("DownloadService", "Prayer " + prayer.getTitle() + " already downloading");
            return;
        }

        // Boolean.TRUE.equals treats a null flag as not downloaded. A version mismatch leads to a
        // new download even when the prayer is marked downloaded.
        if (Boolean.TRUE.equals(prayer.getIsDownloaded()) && prayer.getServerAudioVersion().equals(prayer.getLocalAudioVersion())) {
            Log.d("DownloadService", "Prayer " + prayer.getTitle() + " already downloaded");
            return;
        }

        String uri = AppConfig.serverUrl(String.format(Locale.getDefault(), "https://brarevel.ru/audio/%d.mp3", prayer.getId()));

        prayer.setDownloadType(downloadType);
        prayer.update();

        // The prayer is added before any listener runs, so isPrayerDownloading and
        // isLibraryDownloading already return true inside onPrayerStarted and onLibraryStarted.
        activePrayers.add(prayer);
        // Only a library's first queued prayer creates its progress record and list entry; later
        // prayers only add their size.
        if (libraryProgress.get(prayer.getLibrary()) == null) {
            libraryProgress.put(prayer.getLibrary(), new DownloadProgress());
            activeLibraries.add(prayer.getLibrary());
        }

        // Example: queuing prayers of 3,000,000 and 2,000,000 bytes in one library gives
        // totalBytes 5,000,000, the denominator for the library percent.
        libraryProgress.get(prayer.getLibrary()).totalBytes += prayer.getAudioSize();

        // onLibraryStarted fires for every queued prayer, not only for the first one of its
        // library.
        for (int i = 0; i < libraryListeners.size(); i++) {
            LibraryListener listener = libraryListeners.get(i);
            if (listener != null) {
                listener.onLibraryStarted(prayer.getLibrary());
            }
        }

        // Each prayer gets a new AudioDownloader and a new DownloadListener, so each listener
        // throttles its own progress events.
        AudioDownloader audioDownloader = new AudioDownloader(downloadManager, prayer);
        audioDownloader.setListener(new DownloadListener());

        for (int i = 0; i < prayerListeners.size(); i++) {
            PrayerListener listener = prayerListeners.get(i);
            if (listener != null) {
                listener.onPrayerStarted(prayer);
            }
        }

        // Started only after the bookkeeping and start notifications, so AudioDownloader callbacks
        // find the prayer and its library progress already recorded.
        audioDownloader.startDownload(prayer, path);
    }

    /**
     * Handles AudioDownloader callbacks for one prayer, updating the shared lists, the stored
     * prayer and every listener.
     */
    private class DownloadListener implements AudioDownloader.DownloadListener {

        /**
         * Time of the last progress event passed on. It starts at 0, so the first event always
         * passes.
         */
        private long lastProgressTime;

        @Override
        public void onDownloadComplete(Prayer prayer, long size) {

            // Removed first so that removeIfLibraryFinished below no longer counts this prayer.
            activePrayers.remove(prayer);
            // Fetches the prayer by id from LibraryRepository. The flag, size and local version
            // are written to that copy, and listeners receive that copy, not the passed prayer.
            Prayer updatedPrayer =  LibraryRepository.getInstance().getPrayerById(prayer.getId());
            updatedPrayer.setIsDownloaded(true);
            updatedPrayer.setAudioDownloadedSize(size);
            // Copying the server version marks the audio as current, which makes later
            // downloadPrayerAudio calls for it return early.
            updatedPrayer.setLocalAudioVersion(updatedPrayer.getServerAudioVersion());
            updatedPrayer.update();


            // onPrayerDownloaded is sent on both success and failure, so listeners can treat it as
            // the end of a download.
            for (int i = 0; i < prayerListeners.size(); i++) {
                PrayerListener listener = prayerListeners.get(i);
                if (listener != null) {
                    listener.onPrayerUpdated(updatedPrayer);
                    listener.onPrayerDownloaded(updatedPrayer);
                }
            }

            // When this returns true, the library's progress and list entries are already gone by
            // the time listeners are told.
            boolean isLibraryCompleted = removeIfLibraryFinished(prayer);

            // onLibraryDownloaded is sent once, by whichever prayer of the library completes last,
            // even if earlier prayers of that library failed.
            if (isLibraryCompleted) {
                for (int i = 0; i < libraryListeners.size(); i++) {
                    LibraryListener listener = libraryListeners.get(i);
                    if (listener != null) {
                        listener.onLibraryDownloaded(prayer.getLibrary());
                        listener.onLibraryUpdated(prayer.getLibrary());
                    }
                }
            }

        }

        @Override
        public void onDownloadFailed(Prayer prayer, int errorCode, String errorMsg) {

            // Listeners get the failed prayer as it was received; no stored flags are changed.
            activePrayers.remove(prayer);
            for (int i = 0; i < prayerListeners.size(); i++) {
                PrayerListener listener = prayerListeners.get(i);
                if (listener != null) {
                    listener.onPrayerFailed(prayer, errorCode, errorMsg);
                    listener.onPrayerDownloaded(prayer);
                }
            }

            // Read before removeIfLibraryFinished, which may drop this record.
            DownloadProgress progress = libraryProgress.get(prayer.getLibrary());
            // Subtracts the failed prayer's size and drops its bytes so the library percent is
            // computed over the remaining prayers only.
            progress.totalBytes-= prayer.getAudioSize();
            progress.bytesByPrayer.remove(prayer);

            // Library failure and update events are sent only while other prayers of the library
            // are still active. If the failed prayer was the last one, its entries are dropped and
            // no library event follows.
            boolean isLibraryCompleted = removeIfLibraryFinished(prayer);

            if (!isLibraryCompleted) {
                for (int i = 0; i < libraryListeners.size(); i++) {
                    LibraryListener listener = libraryListeners.get(i);
                    if (listener != null) {
                        listener.onLibraryFailed(prayer.getLibrary(), errorCode, errorMsg);
                        listener.onLibraryUpdated(prayer.getLibrary());
                    }
                }
            }
        }

        /**
         * Passes progress to prayer listeners, then to library listeners as a percent over the
         * whole library. Events that arrive within 100 ms of the last one this listener passed are
         * dropped.
         */
        @Override
        public void onDownloadProgress(Prayer prayer, long totalSize, long downloadedSize, int percent) {

            long currentTime = System.currentTimeMillis();

            // A dropped event is not replayed, so the last percent reported may trail the real one
            // until completion.
            if (currentTime - lastProgressTime < 100) {
                return;
            }
            lastProgressTime = currentTime;

            for (int i = 0; i < prayerListeners.size(); i++) {
                PrayerListener listener = prayerListeners.get(i);
                if (listener != null) {
                    listener.onPrayerProgress(prayer, totalSize, downloadedSize, percent);
                }
            }

            DownloadProgress progress = libraryProgress.get(prayer.getLibrary());
            // When the library's record is gone, prayer listeners still get the event but library
            // listeners do not.
            if (progress == null) return;
            // Stores the latest absolute count for this prayer, replacing the previous value
            // instead of adding to it.
            progress.bytesByPrayer.put(prayer, downloadedSize);

            for (int i = 0; i < libraryListeners.size(); i++) {
                LibraryListener listener = libraryListeners.get(i);
                if (listener != null) {

                    Long sumDownloadedSize = 0L;
                    for (Long size : progress.bytesByPrayer.values()) {
                        sumDownloadedSize += size;
                    }

                    // Example: bytesByPrayer holds 1,500,000 and 1,000,000 and totalBytes is
                    // 5,000,000, so 2,500,000 times 100 divided by 5,000,000 gives 50. Multiplying
                    // before dividing keeps integer precision.
                    Integer allSizePercent = (int) (sumDownloadedSize * 100 / progress.totalBytes);

                    listener.onLibraryProgress(prayer.getLibrary(), progress.totalBytes, sumDownloadedSize, allSizePercent);
                }
            }

        }
    }

    /**
     * On success, onPrayerUpdated and onPrayerDownloaded arrive together; on failure,
     * onPrayerFailed is followed by onPrayerDownloaded.
     */
    public interface  PrayerListener {
        void onPrayerStarted(Prayer prayer);
        void onPrayerFailed(Prayer prayer, int error, String errorMsg);
        void onPrayerProgress(Prayer prayer, long totalSize, long downloadedSize, int percent);
        void onPrayerDownloaded(Prayer prayer);
        void onPrayerUpdated(Prayer prayer);
    }

    /**
     * Events summed over all the prayers of a library.
     */
    public interface  LibraryListener {
        void onLibraryStarted(Library library);
        void onLibraryFailed(Library library, int error, String errorMsg);
        void onLibraryProgress(Library library, long totalSize, long downloadedSize, int percent);
        void onLibraryDownloaded(Library library);
        void onLibraryUpdated(Library library);
    }

    /**
     * Downloads the prayer text, from a URL built on the prayer's id, to the path FileManager
     * gives for it. On success it marks the prayer highlighted and its text version current.
     * Unlike audio, there is no duplicate check and no active-list bookkeeping.
     */
    public void updatePrayerText(Context context, final Prayer prayer) {

        String path = FileManager.getPrayerTextPath(context, prayer);

        File localFile = new File(path);
        // Creates the parent directories so the download manager has a place to write the file.
        localFile.getParentFile().mkdirs();

        Uri localUri = Uri.parse(path);

        String serverUri = AppConfig.serverUrl(String.format(Locale.getDefault(), "https://brarevel.ru/api/v2/prayer.php?id=%d", prayer.getId()));
        DownloadRequest request = new DownloadRequest(Uri.parse(serverUri));
        request.setRetryPolicy(new DefaultRetryPolicy());
        request.setDestinationURI(localUri);
        request.setStatusListener(new DownloadStatusListenerV1() {
            @Override
            public void onDownloadComplete(DownloadRequest downloadRequest) {
                Log.d("DownloadService", "Updating prayer text for " + prayer.getId() + " successful");

                prayer.refresh();
                prayer.setIsHighlighted(true);
                // Copying the server version records the text as current.
                prayer.setLocalTextVersion(prayer.getServerTextVersion());
                prayer.update();

                // onTextDownloaded follows on both success and failure, as the end marker.
                for (int i = 0; i < textListeners.size(); i++) {
                    TextListener listener = textListeners.get(i);
                    if (listener != null) {
                        listener.onTextUpdated(prayer);
                        listener.onTextDownloaded(prayer);
                    }
                }

            }

            @Override
            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                Log.e("DownloadService", "Updating prayer text for " + prayer.getId() + " failed");

                for (int i = 0; i < textListeners.size(); i++) {
                    TextListener listener = textListeners.get(i);
                    if (listener != null) {
                        listener.onTextFailed(prayer, errorCode, errorMessage);
                        listener.onTextDownloaded(prayer);
                    }
                }
            }

            // Text progress is not passed on to listeners.
            @Override
            public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {

            }
        });

        // onTextStarted fires before the request is queued.
        for (int i = 0; i < textListeners.size(); i++) {
            TextListener listener = textListeners.get(i);
            if (listener != null) {
                listener.onTextStarted(prayer);
            }
        }

        downloadManager.add(request);

    }

    /**
     * onTextDownloaded is the last call in both outcomes.
     */
    public interface TextListener  {
        void onTextStarted(Prayer prayer);
        void onTextFailed(Prayer prayer, int error, String errorMsg);
        void onTextDownloaded(Prayer prayer);
        void onTextUpdated(Prayer prayer);
    }

    /**
     * Listeners are kept in the order they were added, and duplicates are allowed: adding one
     * twice delivers each event twice, and removing it once leaves one copy.
     */
    public void addPrayerListener(PrayerListener listener) {
        prayerListeners.add(listener);
    }

    public void addLibraryListener(LibraryListener listener) {
        libraryListeners.add(listener);
    }

    public void addTextListener(TextListener listener) {
        textListeners.add(listener);
    }

}
