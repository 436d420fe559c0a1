/*
 * Robolectric tests of the app's network layer against the local content server that
 * AppHost.server() provides. They cover a full sync of the catalogue and texts, fetching a prayer
 * page and an authorised audio URL, the two search calls, and a sync against a server that answers
 * every request with 500. Tests that sync call runNextTask twice: the first call fills the
 * database from the bundled catalogue, and the second makes UpdateTaskFactory pick DataSyncTask.
 * The content.server system property chooses which server the client and the sync talk to, so the
 * failing test swaps it and restores it.
 */
package ru.calrerel.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.AppHost;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.favorites.LibraryItemWithHeader;
import ru.calrerel.library.repository.DataSyncTask;
import ru.calrerel.library.repository.DatabaseUpdateTask;
import ru.calrerel.library.repository.DatabaseUpdater;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.repository.UpdateTaskFactory;
import ru.calrerel.library.rest.model.search.LibraryFoundResponse;
import ru.calrerel.library.rest.model.search.PrayerFoundResponse;

@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LibraryRepository repository = LibraryRepository.getInstance();

    /** Runs the task the factory picks now (first run, then sync) as AppActivity does. */
    private DatabaseUpdateTask runNextTask() {
        // The DatabaseUpdater singleton is obtained before the factory chooses a task; the
        // returned instance is not used here.
        DatabaseUpdater.getInstance();
        DatabaseUpdateTask task = UpdateTaskFactory.create(app);
        AtomicReference<Boolean> result = new AtomicReference<>();
        // execute() emits a Boolean, and subscribe stores it so that idleUntil can wait until a
        // value has arrived.
        task.execute().subscribe(result::set);
        AppHost.idleUntil(() -> result.get() != null);
        // Every call must report success, even against the failing server, so a false result fails
        // the calling test at once.
        assertTrue(result.get());
        return task;
    }

    @Test
    public void syncStoresTheServerCatalogueAndDownloadsNewerTexts() throws Exception {
        // Only called for its effect here; the returned server object is not kept.
        AppHost.server();
        // The first call runs the load from bundled assets, so the sync below works against stored
        // rows at bundled versions.
        runNextTask();
        List<String> textEvents = new ArrayList<>();
        // The listener is registered after the first run, so only text events caused by the sync
        // are recorded.
        PrayerDownloader.getInstance().addTextListener(new PrayerDownloader.TextListener() {
            public void onTextStarted(Prayer prayer) { textEvents.add("started " + prayer.getId()); }
            public void onTextFailed(Prayer prayer, int error, String errorMsg) { textEvents.add("failed " + prayer.getId()); }
            public void onTextDownloaded(Prayer prayer) { textEvents.add("downloaded " + prayer.getId()); }
            public void onTextUpdated(Prayer prayer) { textEvents.add("updated " + prayer.getId()); }
        });
        assertTrue(runNextTask() instanceof DataSyncTask);
        // The sync raises prayer 1001's local text version from 1 (bundled) to 2, and prayer
        // 1301's to 1, once their texts are stored.
        AppHost.idleUntil(() -> repository.getPrayerById(1001L).getLocalTextVersion() == 2
                && repository.getPrayerById(1301L).getLocalTextVersion() == 1);
        // The downloaded event is waited for separately, because it may arrive after the version
        // change that ended the previous wait.
        AppHost.idleUntil(() -> textEvents.contains("downloaded 1001"));
        assertTrue(textEvents.toString(), textEvents.containsAll(Arrays.asList("started 1001", "updated 1001")));
        assertFalse(textEvents.contains("failed 1001"));

        Library morning = repository.getLibraryById(10L);
        assertEquals("Утренние молитвы на каждый день", morning.getTitle());
        assertTrue(morning.getIsHighlighted());
        assertFalse(repository.getLibraryById(11L).getIsHighlighted());
        assertEquals("Вечерние молитвы", repository.getLibraryById(13L).getTitle());

        Prayer publican = repository.getPrayerById(1001L);
        assertEquals(Integer.valueOf(2), publican.getServerTextVersion());
        assertTrue(publican.getIsHighlighted());
        // Texts are stored as <id>.html under files/prayers/text. 1001's copy must equal the
        // server's text byte for byte, while no file is written for 1002.
        File texts = new File(app.getFilesDir(), "prayers/text");
        assertEquals(Files.readString(Paths.get("stubs/server/data/text/1001.html")),
                Files.readString(new File(texts, "1001.html").toPath()));
        assertTrue(new File(texts, "1301.html").exists());
        assertFalse(new File(texts, "1002.html").exists());

        List<AbstractFlexibleItem> necessary = repository.getNecessaryItems();
        long[] order = {10, 11, 13, 12};
        // getNecessaryItems returns one leading item followed by one LibraryItemWithHeader per
        // recommended library. That gives order.length + 1 = 5 items and explains the i + 1 offset
        // below.
        assertEquals(order.length + 1, necessary.size());
        for (int i = 0; i < order.length; i++) {
            assertEquals(Long.valueOf(order[i]), ((LibraryItemWithHeader) necessary.get(i + 1)).getLibrary().getId());
        }
    }

    @Test
    public void prayerPageAndAudioUrlComeFromTheServer() throws Exception {
        AppHost.server();
        // getPrayerText is given a Prayer with only its id set.
        Prayer prayer = new Prayer();
        prayer.setId(1001L);
        RestClient client = new RestClient();
        assertTrue(client.getPrayerText(prayer).contains("Евангелие от Луки"));

        // The URL carries an authkey query parameter. With the right key, the whole file is
        // served, so Content-Length equals the file size.
        String url = client.buildAudioUrl(prayer);
        HttpURLConnection audio = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, audio.getResponseCode());
        assertEquals(Files.size(Paths.get("stubs/server/data/audio/1001.mp3")), audio.getContentLengthLong());

        // Replacing the key with any other 32 hex digits must be refused with 403.
        String wrongKey = url.replaceFirst("authkey=[0-9a-f]+", "authkey=0123456789abcdef0123456789abcdef");
        assertEquals(403, ((HttpURLConnection) new URL(wrongKey).openConnection()).getResponseCode());
    }

    @Test
    public void searchAnswersReachTheListeners() {
        AppHost.server();
        RestClient client = new RestClient();
        AtomicReference<List<LibraryFoundResponse>> libraries = new AtomicReference<>();
        AtomicReference<List<PrayerFoundResponse>> prayers = new AtomicReference<>();
        // Both searches answer asynchronously. onFailure records nothing, so a failed search
        // leaves its reference null and the wait below does not end on it.
        client.searchLibraries("помилуй", new RestClient.LibrarySearchListener() {
            public void onSuccess(List<LibraryFoundResponse> data) { libraries.set(data); }
            public void onFailure() { }
        });
        client.searchPrayers(10L, "помилуй", new RestClient.PrayerSearchListener() {
            public void onSuccess(List<PrayerFoundResponse> data) { prayers.set(data); }
            public void onFailure() { }
        });
        AppHost.idleUntil(() -> libraries.get() != null && prayers.get() != null);

        // Global search gives one entry per library. Library 10 reports two matching prayers in
        // total.
        LibraryFoundResponse morning = libraries.get().stream().filter(l -> l.id == 10L).findFirst().get();
        assertEquals(Integer.valueOf(2), morning.allResultsCount);
        // The search within library 10 lists every match in catalogue order, 1001 then 1002, and
        // 1002's context contains the query.
        assertEquals(2, prayers.get().size());
        assertEquals(Long.valueOf(1001), prayers.get().get(0).id);
        assertEquals(Long.valueOf(1002), prayers.get().get(1).id);
        assertTrue(prayers.get().get(1).context.contains("помилуй"));
    }

    @Test
    public void serverErrorLeavesTheDatabaseAsItWas() throws Exception {
        AppHost.server();
        runNextTask();
        // Port 0 takes any free port. Every request gets status 500 and, with length -1, no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // The old value is kept so that the finally block can point later tests back at the usual
        // content server.
        String server = System.getProperty("content.server");
        System.setProperty("content.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            // Sync must still finish successfully as a DataSyncTask while each of its requests
            // fails.
            assertTrue(runNextTask() instanceof DataSyncTask);
            // A page request answered with an error status fails as an IOException.
            try {
                new RestClient().getPrayerText(new Prayer(1001L));
                fail();
            } catch (IOException expected) {
            }
        } finally {
            System.setProperty("content.server", server);
            failing.stop(0);
        }

        // Nothing from the server reached the database. Library 10 keeps its bundled title and no
        // highlight, library 13 does not exist, the recommendations hold only the leading item,
        // and 1001's server text version stays 1.
        Library morning = repository.getLibraryById(10L);
        assertEquals("Утренние молитвы", morning.getTitle());
        assertFalse(morning.getIsHighlighted());
        assertNull(repository.getLibraryById(13L));
        assertEquals(1, repository.getNecessaryItems().size());
        assertEquals(Integer.valueOf(1), repository.getPrayerById(1001L).getServerTextVersion());
    }
}
