/*
 * Robolectric tests of the local database layer. They cover the first-run task that loads the
 * bundled catalogue, and the repository queries for rubrics, libraries, prayers, favourites,
 * purchases and recommendations. They also check the only-saved-audio lists after the database is
 * reopened, and how a later saveRubrics call merges changed data. Each test fills the database
 * from the bundled assets first, through FirstRunTask or DatabaseUpdater.loadFromAssets, so
 * expected ids and counts follow assets/data.json. Writes go through DatabaseUpdater, DaoUtils and
 * the entities' update(); reads go through the LibraryRepository singleton.
 */
package ru.calrerel.library.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Pay;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.Rubric;
import ru.calrerel.library.AppHost;
import ru.calrerel.library.adapters.favorites.FavoriteLibraryItem;
import ru.calrerel.library.adapters.favorites.FavoritePrayerWithHeaderItem;
import ru.calrerel.library.adapters.rubrics.RubricItem;
import ru.calrerel.library.favorites.LibraryItemWithHeader;
import ru.calrerel.library.items.LibraryItem;
import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.alldata.LibraryApiResponse;
import ru.calrerel.library.rest.model.alldata.RubricApiResponse;
import ru.calrerel.library.rest.model.necessary.NecessaryGroupResponse;
import ru.calrerel.library.wrappers.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LibraryRepository repository = LibraryRepository.getInstance();

    @Test
    public void firstRunFillsTheDatabaseFromTheBundledCatalogue() {
        DatabaseUpdater.getInstance();
        DatabaseUpdateTask task = UpdateTaskFactory.create(app);
        // On a database that has never been filled, the factory picks FirstRunTask. Once
        // AppPreferences records the database as filled, it picks DataSyncTask, as the checks
        // below confirm.
        assertTrue(task instanceof FirstRunTask);
        AtomicReference<Boolean> result = new AtomicReference<>();
        task.execute().subscribe(result::set);
        AppHost.idleUntil(() -> result.get() != null);

        assertTrue(result.get());
        assertTrue(AppPreferences.isDatabaseFilled());
        assertTrue(UpdateTaskFactory.create(app) instanceof DataSyncTask);

        List<AbstractFlexibleItem> rubrics = repository.getRubricItems();
        // A single rubric item, titled Молитвослов, is listed; rubric 2 holds three libraries.
        assertEquals(1, rubrics.size());
        assertEquals("Молитвослов", ((RubricItem) rubrics.get(0)).getRubric().getTitle());
        assertEquals(3, repository.getLibraryItemsForRubric(repository.getRubricById(2L)).size());
        Library morning = repository.getLibraryById(10L);
        assertEquals("Утренние молитвы", morning.getTitle());
        assertEquals(3, repository.getPrayersByLibrary(morning).size());
        // hasAudio differs per library: library 10 has audio, library 12 has none.
        assertTrue(repository.hasAudio(morning));
        assertFalse(repository.hasAudio(repository.getLibraryById(12L)));
        // Prayer 1816 is stored as dynamic content, while 1001 is a plain text at bundled text
        // version 1.
        Prayer page = repository.getPrayerById(1816L);
        assertTrue(page.getIsDynamicContent());
        assertFalse(repository.getPrayerById(1001L).getIsDynamicContent());
        assertEquals(Integer.valueOf(1), repository.getPrayerById(1001L).getLocalTextVersion());

        // Favourites: a library marked favourite and a saved place (Track) in a prayer.
        repository.addToFavorites(morning);
        // addTrack saves a place (12.5) inside prayer 1002. The favourites list then has the
        // library first and the saved place second.
        repository.addTrack(repository.getPrayerById(1002L), 12.5);
        List<AbstractFlexibleItem> favorites = repository.getFavoriteItems();
        assertEquals(2, favorites.size());
        assertEquals(Long.valueOf(10), ((FavoriteLibraryItem) favorites.get(0)).getLibrary().getId());
        assertEquals(Long.valueOf(1002),
                ((FavoritePrayerWithHeaderItem) favorites.get(1)).getTrack().getPrayer().getId());

        // Purchased: a Pay row names a bought library.
        DaoUtils.insertOrReplace(Pay.class, new Pay(11L));
        // After a Pay row for library 11 is inserted, the purchased list has two items and library
        // 11 is the second.
        List<AbstractFlexibleItem> bought = repository.getPayItems();
        assertEquals(2, bought.size());
        assertEquals(Long.valueOf(11), ((LibraryItem) bought.get(1)).getLibrary().getId());

        // Recommendations: groups in order, each with its stored libraries.
        ResponseData<NecessaryGroupResponse> groups = new Gson().fromJson("{\"code\":\"200\",\"data\":["
                + "{\"id\":2,\"title\":\"B\",\"orderNumber\":2,\"collections\":[{\"id\":10,\"orderNumber\":1}]},"
                + "{\"id\":1,\"title\":\"A\",\"orderNumber\":1,\"collections\":[{\"id\":12,\"orderNumber\":2},{\"id\":11,\"orderNumber\":1}]}]}",
                new TypeToken<ResponseData<NecessaryGroupResponse>>() { }.getType());
        DatabaseUpdater.getInstance().saveNecessaryGroups(groups);
        List<AbstractFlexibleItem> necessary = repository.getNecessaryItems();
        assertEquals(4, necessary.size());
        long[] order = {11, 12, 10};
        for (int i = 0; i < order.length; i++) {
            assertEquals(Long.valueOf(order[i]), ((LibraryItemWithHeader) necessary.get(i + 1)).getLibrary().getId());
        }
    }

    @Test
    public void savedAudioQueriesReadWholeRowsOfTheirLibrary() {
        // The database is filled directly from the assets without the first-run task; true means
        // the load succeeded.
        assertTrue(DatabaseUpdater.getInstance().loadFromAssets(app));
        // Both prayers are marked as having downloaded audio and written back with update(). Only
        // 1001 belongs to library 10, so one row comes back for it.
        for (long id : new long[] {1001, 1101}) {
            Prayer prayer = repository.getPrayerById(id);
            prayer.setIsDownloaded(true);
            prayer.setAudioDownloadedSize(1000L);
            prayer.update();
        }
        Library morning = repository.getLibraryById(10L);
        assertEquals(1, repository.getDownloadedAudioPrayers(morning).size());
        assertEquals(Long.valueOf(1001), repository.getDownloadedAudioPrayers(morning).get(0).getId());

        // "Only saved": after a restart nothing is cached, the rows come from the queries alone.
        AppPreferences.setShowOnlySavedAudio(true);
        DatabaseHolder.init(app);
        List<AbstractFlexibleItem> libraries = repository.getLibraryItemsForRubric(new Rubric(2L));
        assertEquals(2, libraries.size());
        assertEquals("Утренние молитвы", ((LibraryItem) libraries.get(0)).getLibrary().getTitle());
        List<AbstractFlexibleItem> rubrics = repository.getRubricItems();
        assertEquals("Молитвослов", ((RubricItem) rubrics.get(0)).getRubric().getTitle());
    }

    @Test
    public void laterSaveKeepsRubricOneDynamicHighlightsChangesAndMarksAllFreeLibrariesPaid() throws Exception {
        DatabaseUpdater updater = DatabaseUpdater.getInstance();
        assertTrue(updater.loadFromAssets(app));
        // Right after the bundled load, library 10 is not highlighted.
        assertFalse(repository.getLibraryById(10L).getIsHighlighted());

        // The bundled data.json is parsed again and edited to act as a newer payload: library 10
        // and one of its prayers get new titles. Afterwards only library 10 and prayer 1002 are
        // highlighted, while the unchanged library 12 and prayer 1001 are not.
        ResponseData<RubricApiResponse> data = new Gson().fromJson(
                new InputStreamReader(app.getAssets().open("data.json"), "UTF-8"),
                new TypeToken<ResponseData<RubricApiResponse>>() { }.getType());
        LibraryApiResponse morning = data.data.get(1).libraryApiList.get(0);
        morning.title = "Утренние молитвы на каждый день";
        morning.prayerApiList.get(2).title = "Молитва Иисусова (новая)";
        assertTrue(updater.saveRubrics(app, data, false));

        // Rubric 1 and its library stay out of RUBRIC/LIBRARY; its prayers are stored as dynamic.
        assertNull(repository.getRubricById(1L));
        assertNull(repository.getLibraryById(100L));
        assertTrue(repository.getPrayerById(3285L).getIsDynamicContent());
        assertFalse(repository.getRubricById(2L).getIsHighlighted());

        // Only what changed is highlighted.
        assertTrue(repository.getLibraryById(10L).getIsHighlighted());
        assertFalse(repository.getLibraryById(12L).getIsHighlighted());
        assertTrue(repository.getPrayerById(1002L).getIsHighlighted());
        assertFalse(repository.getPrayerById(1001L).getIsHighlighted());

        // A library whose prayers are all free counts as paid; one with a paid prayer does not.
        assertTrue(repository.getLibraryById(10L).getIsPaid());
        assertFalse(repository.getLibraryById(11L).getIsPaid());

        // A payload with another code writes nothing.
        data.code = "500";
        morning.title = "Другое";
        assertFalse(updater.saveRubrics(app, data, false));
        assertEquals("Утренние молитвы на каждый день", repository.getLibraryById(10L).getTitle());
    }
}
