/*
 * Builds the entity lists and FlexibleAdapter items the screens show by querying the prayer,
 * library, rubric, track, necessary-group and pay tables through DaoUtils. Many queries check
 * AppPreferences.isShowOnlySavedAudio and, when it is on, keep only prayers flagged IS_DOWNLOADED
 * = 1, or rubrics and libraries holding at least one such prayer; several also exclude rows whose
 * ID is -1. Item builders wrap each row in an adapter item, some after fixed control or header
 * items. One lazily created instance is shared through getInstance, and the favourite and track
 * methods write back to the database.
 */
package ru.calrerel.library.repository;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.List;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.NecessaryLibrary;
import ru.brarevel.library.database.Pay;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.Rubric;
import ru.brarevel.library.database.Track;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.adapters.prayerlist.LibraryControlItem;
import ru.calrerel.library.adapters.prayerlist.PrayerItem;
import ru.calrerel.library.adapters.favorites.FavoriteHeaderItem;
import ru.calrerel.library.adapters.favorites.FavoriteLibraryItem;
import ru.calrerel.library.adapters.favorites.FavoritePrayerWithHeaderItem;
import ru.calrerel.library.items.LibraryDescriptionItem;
import ru.calrerel.library.items.LibraryItem;
import ru.calrerel.library.favorites.LibraryItemWithHeader;
import ru.calrerel.library.favorites.NecessaryDynamicHeaderItem;
import ru.calrerel.library.favorites.NecessaryGroupHeaderItem;
import ru.calrerel.library.adapters.dynamic.DynamicBooksItem;
import ru.calrerel.library.adapters.rubrics.RubricItem;
import ru.calrerel.library.search.names.LibrarySearchItem;
import ru.calrerel.library.search.names.NamesSearchHeader;
import ru.calrerel.library.search.names.PrayerSearchItem;
import ru.calrerel.library.wrappers.AppPreferences;

public class LibraryRepository {
    private static LibraryRepository instance;

    /**
     * Created on the first call and reused afterwards; the class keeps no other state.
     */
    public static LibraryRepository getInstance() {
        if (instance == null) {
            instance = new LibraryRepository();
        }
        return instance;
    }

    public List<Prayer> getDownloadedPrayers() {
        String where;
        // T is the alias greenDAO gives PRAYER in the SELECT this clause is appended to, so the
        // joins reach each prayer's library and rubric.
        if (AppPreferences.isShowOnlySavedAudio()) {
            where = " INNER JOIN LIBRARY L ON T.LIBRARY_ID = L.ID INNER JOIN RUBRIC R ON R.ID = L.RUBRIC_ID WHERE NOT T.ID = -1 AND IS_DOWNLOADED = 1 ";
        } else {
            where = " INNER JOIN LIBRARY L ON T.LIBRARY_ID = L.ID INNER JOIN RUBRIC R ON R.ID = L.RUBRIC_ID WHERE NOT T.ID = -1 ";
        }
        // Orders by rubric, then library, then prayer order number, so prayers come out grouped as
        // in the rubric and library listings.
        return DaoUtils.queryRawWithArgs(Prayer.class, where + "ORDER BY R.order_number, L.order_number, T.order_number");
    }

    /**
     * Goes through getPrayersByLibrary, so the saved-audio filter applies; null when the library
     * has no matching prayer.
     */
    public Prayer getFirstPrayer(Library library) {
        List<Prayer> prayersByLibrary = getPrayersByLibrary(library);
        if (prayersByLibrary == null || prayersByLibrary.size() <= 0) {
            return null;
        }
        return prayersByLibrary.get(0);
    }

    public List<Prayer> getPrayersByRubric(Long rubricId) {
        String where;
        if (AppPreferences.isShowOnlySavedAudio()) {
            where = " INNER JOIN LIBRARY L ON T.LIBRARY_ID = L.ID INNER JOIN RUBRIC R ON R.ID = L.RUBRIC_ID WHERE NOT T.ID = -1 AND R.ID = ?" + "AND IS_DOWNLOADED = 1 ";
        } else {
            where = " INNER JOIN LIBRARY L ON T.LIBRARY_ID = L.ID INNER JOIN RUBRIC R ON R.ID = L.RUBRIC_ID WHERE NOT T.ID = -1 AND R.ID = ?";
        }
        // The rubric id is bound to the single placeholder, so rubricId must not be null.
        return DaoUtils.queryRawWithArgs(Prayer.class, where + "ORDER BY R.order_number, L.order_number, T.order_number", rubricId.toString());
    }

    /**
     * For a library with three matching prayers this returns five items: the control item, the
     * description item, then the prayers in order-number order.
     */
    public List<AbstractFlexibleItem> getLibraryItems(Library library) {
        String where;
        if (AppPreferences.isShowOnlySavedAudio()) {
            where = "WHERE library_id = ? " + "AND NOT T.ID = -1 AND IS_DOWNLOADED = 1 ";
        } else {
            where = "WHERE library_id = ? ";
        }
        List<Prayer> prayers = DaoUtils.queryRawWithArgs(Prayer.class, where + "ORDER BY order_number", library.getId().toString());
        List<AbstractFlexibleItem> items = new ArrayList<>();
        items.add(new LibraryControlItem(library));
        items.add(new LibraryDescriptionItem(library));
        for (Prayer prayer : prayers) {
            items.add(new PrayerItem(prayer));
        }
        return items;
    }

    public List<Prayer> getPrayersByLibrary(Library library) {
        String where;
        if (AppPreferences.isShowOnlySavedAudio()) {
            where = "WHERE library_id = ? " + "AND NOT ID = -1 AND IS_DOWNLOADED = 1 ";
        } else {
            where = "WHERE library_id = ? ";
        }
        return DaoUtils.queryRawWithArgs(Prayer.class, where + "ORDER BY order_number", library.getId().toString());
    }

    /**
     * True when at least one prayer of the library has a positive AUDIO_SIZE; the saved-audio
     * preference is not applied.
     */
    public boolean hasAudio(Library library) {
        List<Prayer> withAudio = DaoUtils.queryRawWithArgs(Prayer.class, "WHERE library_id = ? AND AUDIO_SIZE > 0", library.getId().toString());
        if (withAudio == null || withAudio.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Compares only counts: the library's prayers with audio against its downloaded prayers with a
     * positive DOWNLOAD_TYPE. With 4 and 4 it returns the first downloaded prayer's type; with 4
     * and 3, or with none downloaded, it returns -1.
     */
    public int getDownloadType(Library library) {
        List<Prayer> withAudio = DaoUtils.queryRawWithArgs(Prayer.class, "WHERE library_id = ? AND AUDIO_SIZE > 0", library.getId().toString());
        List<Prayer> downloaded = DaoUtils.queryRawWithArgs(Prayer.class, "WHERE library_id = ? AND DOWNLOAD_TYPE > 0 AND IS_DOWNLOADED = 1", library.getId().toString());
        if (withAudio != null && withAudio.size() == downloaded.size() && downloaded != null && downloaded.size() > 0) {
            return downloaded.get(0).getDownloadType();
        }
        return -1;
    }

    public boolean hasText(Library library) {
        List<Prayer> withText = DaoUtils.queryRawWithArgs(Prayer.class, "WHERE library_id = ? AND TEXT_SIZE > 0", library.getId().toString());
        if (withText == null || withText.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Reloads the entity before changing the flag so update writes the current values of the other
     * columns, not stale ones held in memory.
     */
    public void unfavorite(Library library) {
        library.refresh();
        library.setIsFavorite(false);
        library.update();
    }

    /**
     * Loads by primary key; null when no prayer has this id.
     */
    public Prayer getPrayerById(Long id) {
        return DaoUtils.load(Prayer.class, id);
    }

    /**
     * Refreshes first so the answer reflects the stored row rather than an in-memory copy.
     */
    public boolean isFavorite(Library library) {
        library.refresh();
        return library.getIsFavorite();
    }

    /**
     * Matches case-insensitively by substring: a query of " abc " becomes ABC and matches a title
     * such as Xabcd. A null query gives an empty list; a blank one matches every title, since
     * indexOf of an empty string is 0.
     */
    public List<AbstractFlexibleItem> search(String query) {
        if (query == null) {
            return new ArrayList();
        }
        String upperQuery = query.trim().toUpperCase();
        List<Library> libraries = DaoUtils.queryRaw(Library.class, "SELECT * FROM LIBRARY");
        // Prayers flagged as dynamic content are left out of the search.
        List<Prayer> prayers = DaoUtils.queryRaw(Prayer.class, "SELECT * FROM PRAYER WHERE IS_DYNAMIC_CONTENT = 0");
        List<AbstractFlexibleItem> items = new ArrayList<>();
        NamesSearchHeader librariesHeader = new NamesSearchHeader("Сборники");
        NamesSearchHeader prayersHeader = new NamesSearchHeader("Треки");
        // Library matches come first, then prayer matches, each tied to its own shared header.
        for (Library library : libraries) {
            if (library.getTitle().toUpperCase().indexOf(upperQuery) > -1) {
                items.add(new LibrarySearchItem(library, librariesHeader, upperQuery));
            }
        }
        for (Prayer prayer : prayers) {
            if (prayer.getTitle().toUpperCase().indexOf(upperQuery) > -1) {
                items.add(new PrayerSearchItem(prayer, prayersHeader, upperQuery));
            }
        }
        return items;
    }

    /**
     * Favourite libraries, in no explicit order, under one header, then every saved track by order
     * number under a second header.
     */
    public List<AbstractFlexibleItem> getFavoriteItems() {
        List<AbstractFlexibleItem> items = new ArrayList<>();
        List<Library> libraries = DaoUtils.queryRawWithArgs(Library.class, "WHERE is_favorite = 1");
        FavoriteHeaderItem librariesHeader = new FavoriteHeaderItem("Книги");
        for (Library library : libraries) {
            items.add(new FavoriteLibraryItem(library, librariesHeader));
        }
        List<Track> tracks = DaoUtils.queryRawWithArgs(Track.class, "ORDER BY ORDER_NUMBER");
        FavoriteHeaderItem tracksHeader = new FavoriteHeaderItem("Места");
        for (Track track : tracks) {
            items.add(new FavoritePrayerWithHeaderItem(track, tracksHeader));
        }
        return items;
    }

    /**
     * Prayers of the library with some audio bytes downloaded; unlike getPrayersByLibrary it
     * ignores the saved-audio preference.
     */
    public List<Prayer> getDownloadedAudioPrayers(Library library) {
        return DaoUtils.queryRawWithArgs(Prayer.class, " INNER JOIN LIBRARY L ON L.ID = T.LIBRARY_ID WHERE NOT T.ID = -1 AND T.AUDIO_DOWNLOADED_SIZE > 0 AND T.LIBRARY_ID = ?", library.getId().toString());
    }

    public List<AbstractFlexibleItem> getRubricItems() {
        List<Rubric> list;
        // With the preference off every rubric but ID -1 is listed; with it on, a full statement
        // is needed for DISTINCT, so a rubric with several downloaded prayers appears only once.
        if (!AppPreferences.isShowOnlySavedAudio()) {
            list = DaoUtils.queryRawWithArgs(Rubric.class, "WHERE NOT T.ID = -1 ORDER BY order_number");
        } else {
            list = DaoUtils.queryRaw(Rubric.class, "SELECT DISTINCT T.* FROM RUBRIC T INNER JOIN LIBRARY L ON T.ID = L.RUBRIC_ID INNER JOIN PRAYER P ON L.ID = P.LIBRARY_ID WHERE P.IS_DOWNLOADED = 1 AND NOT T.ID = -1 ORDER BY T.ORDER_NUMBER");
        }
        List<AbstractFlexibleItem> items = new ArrayList<>();
        for (Rubric rubric : list) {
            items.add(new RubricItem(rubric));
        }
        return items;
    }

    public List<AbstractFlexibleItem> getNecessaryItems() {
        List<AbstractFlexibleItem> items = new ArrayList<>();
        items.add(new NecessaryDynamicHeaderItem());
        // Starts null, so equals fails for the first entry and it always gets a header; for
        // example, groups A, A, B give two entries sharing header A and one under header B.
        Long groupId = null;
        NecessaryGroupHeaderItem necessaryGroupHeaderItem = null;
        // Inner joins drop entries whose library or group row is missing, and ordering by group
        // first keeps each group's entries adjacent, which the header logic relies on.
        for (NecessaryLibrary necessaryLibrary : DaoUtils.queryRawWithArgs(NecessaryLibrary.class, "INNER JOIN LIBRARY L ON L.ID = T.LIBRARY_ID INNER JOIN NECESSARY_GROUP G ON T.NECESSARY_GROUP_ID = G.ID ORDER BY G.order_number, T.order_number")) {
            // A new header starts whenever the group changes in the ordered list
            if (!necessaryLibrary.getNecessaryGroupId().equals(groupId)) {
                groupId = necessaryLibrary.getNecessaryGroupId();
                necessaryGroupHeaderItem = new NecessaryGroupHeaderItem(necessaryLibrary.getNecessaryGroup());
            }
            items.add(new LibraryItemWithHeader(necessaryLibrary.getLibrary(), necessaryGroupHeaderItem));
        }
        return items;
    }

    public Rubric getRubricById(Long id) {
        return DaoUtils.load(Rubric.class, id);
    }

    public List<AbstractFlexibleItem> getPayItems() {
        // All Pay rows in the query builder's default order, each shown as its library after a
        // leading DynamicBooksItem.
        List<Pay> pays = DaoUtils.queryBuilder(Pay.class).list();
        List<AbstractFlexibleItem> items = new ArrayList<>();
        items.add(new DynamicBooksItem());
        for (Pay pay : pays) {
            items.add(new LibraryItem(pay.getLibrary()));
        }
        return items;
    }

    public Library getLibraryById(Long id) {
        return DaoUtils.load(Library.class, id);
    }

    public List<AbstractFlexibleItem> getLibraryItemsForRubric(Rubric rubric) {
        List<Library> list;
        // Libraries of the rubric in order; with the preference on, only those holding a
        // downloaded prayer, each listed once through DISTINCT.
        if (!AppPreferences.isShowOnlySavedAudio()) {
            list = DaoUtils.queryRawWithArgs(Library.class, "WHERE rubric_id = ? AND NOT T.ID = -1 ORDER BY order_number", rubric.getId().toString());
        } else {
            list = DaoUtils.queryRaw(Library.class, "SELECT DISTINCT T.* FROM LIBRARY T INNER JOIN PRAYER P ON T.ID = P.LIBRARY_ID WHERE NOT T.ID = -1 AND P.IS_DOWNLOADED = 1 AND T.RUBRIC_ID = ? ORDER BY T.ORDER_NUMBER", rubric.getId().toString());
        }
        List<AbstractFlexibleItem> items = new ArrayList<>();
        for (Library library : list) {
            if (AppActivity.isTablet()) {
                items.add(new LibraryItem(library, R.layout.library_item_tablet));
            } else {
                items.add(new LibraryItem(library, R.layout.library_item));
            }
        }
        return items;
    }

    public void addTrack(Prayer prayer, double audioPosition) {
        Track track = new Track();
        track.setPrayer(prayer);
        track.setAudioPosition(audioPosition);
        // The new track's order number is one past the highest stored, so it sorts after the
        // existing tracks, also after a deletion.
        List<Track> last = DaoUtils.queryRawWithArgs(Track.class, "ORDER BY ORDER_NUMBER DESC LIMIT 1");
        // For example, with a highest stored order number of 4 the new track gets 5; with no
        // tracks it gets 0.
        track.setOrderNumber(last.isEmpty() ? 0 : last.get(0).getOrderNumber() + 1);
        DaoUtils.insert(Track.class, track);
    }

    /**
     * Other tracks keep their order numbers, so gaps are left and addTrack still appends after the
     * highest.
     */
    public void deleteTrack(Track track) {
        DaoUtils.delete(Track.class, track);
    }

    /**
     * Refreshes before setting the flag, for the same reason as unfavorite.
     */
    public void addToFavorites(Library library) {
        library.refresh();
        library.setIsFavorite(true);
        library.update();
    }
}
