/*
 * Checks audio downloads from request to stored file: single prayers, whole libraries, a locked
 * library, deletion, the destination dialog and chunked encryption. launch opens the app and sets
 * download mode 1, so downloads start without the destination dialog that mode 0 brings up. Tests
 * start downloads by posting MessageEvents or calling PrayerDownloader, poll the stored prayer
 * rows through awaitDownloaded, and compare files under filesDir/prayers/audio with the bytes
 * served from stubs/server/data/audio.
 */
package ru.calrerel.library.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.AppHost;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioDecryptor;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.wrappers.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private ActivityController<AppActivity> controller;

    private AppActivity launch() {
        controller = AppHost.launch();
        AppPreferences.setDefaultDownloadMode(1);
        return controller.get();
    }

    /** Ends this test's activity and service, so the next test's app does not reach them. */
    @After
    public void tearDown() {
        if (controller != null) AppHost.finish(controller);
    }

    private static byte[] served(long id) throws Exception {
        // The bytes served for a prayer, read straight from the test data so stored and decrypted
        // files can be compared with them.
        return Files.readAllBytes(Paths.get("stubs/server/data/audio/" + id + ".mp3"));
    }

    private static Prayer prayer(long id) {
        return LibraryRepository.getInstance().getPrayerById(id);
    }

    private static void post(int type, Object value) {
        EventBus.getDefault().post(new MessageEvent(type, value));
        AppHost.idle(100);
    }

    private static void awaitDownloaded(Prayer prayer) {
        AppHost.idleUntil(() -> {
            // The downloader writes the stored row, not this object, so each poll refreshes it
            // first; Boolean.TRUE.equals also copes with a null flag.
            prayer.refresh();
            return Boolean.TRUE.equals(prayer.getIsDownloaded());
        });
    }

    /** The shown list row whose title is the given text. */
    private static View row(View view, String title) {
        if (view instanceof TextView && view.getId() == R.id.title && title.equals(((TextView) view).getText().toString())) {
            // A row is taken to be the parent of the matching title view.
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h1500dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadingAPrayerSavesItsAudioAdvancesTheRingAndMarksIt() throws Exception {
        AppActivity activity = launch();
        post(0, LibraryRepository.getInstance().getLibraryById(10L));
        Prayer prayer = prayer(1001L);
        View list = activity.findViewById(R.id.app_content);
        // The row must be shown before the download so its ring and mark can be read afterwards.
        AppHost.idleUntil(() -> row(list, prayer.getTitle()) != null);
        // Event 7 starts one prayer's download; with mode 1 no dialog comes first.
        post(7, prayer);
        awaitDownloaded(prayer);

        File file = new File(activity.getFilesDir(), "prayers/audio/1001.mp3");
        // The stored file keeps the served length exactly, and the recorded downloaded size
        // matches it.
        assertEquals(served(1001L).length, file.length());
        assertEquals(file.length(), (long) prayer.getAudioDownloadedSize());
        assertEquals(Integer.valueOf(1), prayer.getDownloadType());
        // Equal versions mark the local copy as current, the state the last test shows is not
        // fetched again.
        assertEquals(prayer.getServerAudioVersion(), prayer.getLocalAudioVersion());
        View row = row(list, prayer.getTitle());
        Drawable ring = ((ImageView) row.findViewById(R.id.download_progress)).getDrawable();
        assertTrue(ring.getLevel() > 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.indicator_downloaded).getVisibility());
        // The ring turns the canvas to draw and back, so what is drawn after it stands upright.
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        assertTrue(canvas.getMatrix().isIdentity());
    }

    @Test
    public void storedAudioDecryptsToTheServedBytesAndPlaysFromTheFile() throws Exception {
        AppActivity activity = launch();
        Prayer prayer = prayer(1002L);
        post(7, prayer);
        awaitDownloaded(prayer);

        byte[] stored = Files.readAllBytes(new File(activity.getFilesDir(), "prayers/audio/1002.mp3").toPath());
        // Stored bytes differ from the served ones, yet decryptToCache returns a path whose
        // contents equal them.
        assertFalse(Arrays.equals(served(1002L), stored));
        assertArrayEquals(served(1002L), Files.readAllBytes(Paths.get(new AudioDecryptor(activity, prayer).decryptToCache())));

        AudioConnector.getService().play(prayer);
        AppHost.idleUntil(() -> AudioConnector.getService().isPlaying());
        assertEquals(prayer, AudioConnector.getService().getCurrentPrayer());
    }

    @Test
    public void downloadingALibraryFetchesEachPrayerWithAudioWithTheLibraryProgress() throws Exception {
        View list = launch().findViewById(R.id.app_content);
        Library library = LibraryRepository.getInstance().getLibraryById(10L);
        post(0, library);
        AppHost.idleUntil(() -> list.findViewById(R.id.control_panel) != null);
        List<long[]> progress = new ArrayList<>();
        // Collects each progress report as {total, downloaded, percent}; the other callbacks are
        // not checked.
        PrayerDownloader.getInstance().addLibraryListener(new PrayerDownloader.LibraryListener() {
            public void onLibraryProgress(Library library, long totalSize, long downloadedSize, int percent) {
                progress.add(new long[]{totalSize, downloadedSize, percent});
            }

            public void onLibraryStarted(Library library) {}
            public void onLibraryFailed(Library library, int error, String errorMsg) {}
            public void onLibraryDownloaded(Library library) {}
            public void onLibraryUpdated(Library library) {}
        });
        // Posted without idling, so the check right after shows the library download is already
        // registered.
        EventBus.getDefault().post(new MessageEvent(25, library));
        assertTrue(PrayerDownloader.getInstance().isLibraryDownloading(library));
        awaitDownloaded(prayer(1001L));
        awaitDownloaded(prayer(1002L));

        // 1003 has no audio and is left out of the library download.
        assertFalse(Boolean.TRUE.equals(prayer(1003L).getIsDownloaded()));
        assertFalse(PrayerDownloader.getInstance().isLibraryDownloading(library));
        // Only prayers with audio make up the total each report must carry.
        long total = served(1001L).length + served(1002L).length;
        assertFalse(progress.isEmpty());
        ImageView ring = list.findViewById(R.id.control_panel).findViewById(R.id.download_progress);
        assertTrue(ring.getDrawable().getLevel() > 0);
        for (long[] p : progress) {
            assertEquals(total, p[0]);
            // Percent is integer division: with a total of 10,000 and 4,567 downloaded it is
            // 456,700 / 10,000 = 45.
            assertEquals(p[1] * 100 / total, p[2]);
        }
    }

    @Test
    public void downloadingALockedLibraryOffersThePurchase() {
        AppActivity activity = launch();
        post(25, LibraryRepository.getInstance().getLibraryById(11L));
        // Event 25 for locked library 11 opens the pay dialog and starts nothing, not even for its
        // free prayer 1101.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PayLibraryDialog"));
        assertFalse(PrayerDownloader.getInstance().isPrayerDownloading(prayer(1101L)));
    }

    @Test
    public void deletingRemovesTheFileAndTheMark() {
        AppActivity activity = launch();
        Library library = LibraryRepository.getInstance().getLibraryById(10L);
        post(25, library);
        Prayer first = prayer(1001L), second = prayer(1002L);
        awaitDownloaded(first);
        awaitDownloaded(second);

        // Event 4 asks to delete one prayer's download; the confirmation's positive button carries
        // it out.
        post(4, first);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(200);
        first.refresh();
        assertFalse(first.getIsDownloaded());
        assertFalse(new File(activity.getFilesDir(), "prayers/audio/1001.mp3").exists());
        second.refresh();
        // Deleting one prayer leaves the library's other download in place.
        assertTrue(second.getIsDownloaded());

        // Event 1 deletes the library's remaining downloads after confirmation and zeroes their
        // recorded size.
        post(1, library);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(200);
        second.refresh();
        assertFalse(second.getIsDownloaded());
        assertEquals(Long.valueOf(0), second.getAudioDownloadedSize());
        assertFalse(new File(activity.getFilesDir(), "prayers/audio/1002.mp3").exists());
    }

    @Test
    public void theDestinationDialogChoiceIsRememberedWhenAsked() {
        AppActivity activity = launch();
        // Mode 0 makes event 7 ask for the destination first.
        AppPreferences.setDefaultDownloadMode(0);
        post(7, prayer(1001L));
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("DestinationDialog")).getView();
        dialog.findViewById(R.id.rbInternal).performClick();
        dialog.findViewById(R.id.btnOK).performClick();
        awaitDownloaded(prayer(1001L));
        // Without Remember, choosing internal storage leaves the default at 0, so the dialog
        // appears again.
        assertEquals(0, AppPreferences.getDefaultDownloadMode());

        post(7, prayer(1002L));
        dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("DestinationDialog")).getView();
        dialog.findViewById(R.id.rbInternal).performClick();
        dialog.findViewById(R.id.cbRemember).performClick();
        dialog.findViewById(R.id.btnOK).performClick();
        awaitDownloaded(prayer(1002L));
        // With Remember, the internal choice becomes default mode 1.
        assertEquals(1, AppPreferences.getDefaultDownloadMode());
    }

    @Test
    public void eachChunkIsKeyedByItsOffsetInTheFileSoTheStoredFileRestores() throws Exception {
        // Built directly rather than loaded from the repository.
        Prayer prayer = new Prayer(1001L);
        prayer.setDownloadType(1);
        Application app = RuntimeEnvironment.getApplication();
        byte[] audio = served(1001L);
        AudioDownloader downloader = new AudioDownloader(null, prayer);
        File file = new File(app.getFilesDir(), "prayers/audio/1001.mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Chunks of uneven sizes, as the network hands them over, each at its offset in the file.
            for (int offset = 0, size = 700; offset < audio.length; offset += size, size += 1300) {
                // The last chunk is cut to what remains; its buffer keeps full size, and only the
                // read bytes are passed on and written.
                int read = Math.min(size, audio.length - offset);
                byte[] chunk = new byte[size];
                System.arraycopy(audio, offset, chunk, 0, read);
                out.write(downloader.decrypt(chunk, read, offset), 0, read);
            }
        }
        // Decrypting the whole file in one pass gives back the served bytes, which shows each
        // chunk was keyed by its own offset.
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(new AudioDecryptor(app, prayer).decryptToCache())));
    }

    @Test
    public void aFailedDownloadLeavesNoFileNorMarkAndADownloadedPrayerIsNotFetchedAgain() {
        AppActivity activity = launch();
        Prayer missing = prayer(1003L);
        String path = new File(activity.getFilesDir(), "prayers/audio/1003.mp3").getPath();
        // The download of 1003, which has no audio, registers at once, then ends without success.
        PrayerDownloader.getInstance().downloadPrayerAudio(missing, path, 1);
        assertTrue(PrayerDownloader.getInstance().isPrayerDownloading(missing));
        AppHost.idleUntil(() -> !PrayerDownloader.getInstance().isPrayerDownloading(missing));
        missing.refresh();
        assertFalse(Boolean.TRUE.equals(missing.getIsDownloaded()));
        assertFalse(new File(path).exists());
        // A failed single download leaves its library not marked as downloading.
        assertFalse(PrayerDownloader.getInstance().isLibraryDownloading(missing.getLibrary()));

        Prayer prayer = prayer(1001L);
        prayer.setIsDownloaded(true);
        prayer.setLocalAudioVersion(prayer.getServerAudioVersion());
        prayer.update();
        PrayerDownloader.getInstance().downloadPrayerAudio(prayer, path, 1);
        // A prayer marked downloaded at the server's version is not started at all, as this
        // immediate check shows.
        assertFalse(PrayerDownloader.getInstance().isPrayerDownloading(prayer));
    }
}
