/*
 * Fills a list of mixed flexible items and passes download and playback callbacks to the matching
 * library row. findLibraryItem only searches the rows that the layout manager reports as visible.
 * Callbacks for libraries that are off screen or missing are dropped. Those rows catch up when
 * they are bound again, because LibraryItem.bindViewHolder checks the download state itself.
 */
package ru.calrerel.library.items;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.download.PrayerDownloader;

public class LibraryAdapter extends FragmentAdapter<AbstractFlexibleItem> implements PrayerDownloader.LibraryListener,
        AudioService.PlaybackListener {
    /**
     * Used only to limit the search to visible positions.
     */
    private LinearLayoutManager layoutManager;

    public LibraryAdapter(Fragment fragment, LinearLayoutManager layoutManager, List<AbstractFlexibleItem> items) {
        super(fragment, items);
        this.layoutManager = layoutManager;
    }

    /**
     * Returns the first visible LibraryItem whose Library equals the argument. Other item types,
     * such as description rows, are skipped, and the result is null when nothing matches.
     */
    private LibraryItem findLibraryItem(Library library) {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // A negative position means no row is laid out yet, so there is nothing to update.
        if (first < 0) {
            return null;
        }
        for (int i = first; i <= last; i++) {
            AbstractFlexibleItem item = getItem(i);
            if (item instanceof LibraryItem == false) {
                continue;
            }
            LibraryItem libraryItem = (LibraryItem) item;
            if (libraryItem.getLibrary().equals(library)) {
                return libraryItem;
            }
        }
        return null;
    }

    /**
     * Each download callback below uses the same lookup and passes its arguments unchanged to the
     * row's own listener method.
     */
    @Override
    public void onLibraryStarted(Library library) {
        final LibraryItem item = findLibraryItem(library);
        if (item != null) {
            item.onLibraryStarted(library);
        }
    }

    @Override
    public void onLibraryDownloaded(Library library) {
        final LibraryItem item = findLibraryItem(library);
        if (item != null) {
            item.onLibraryDownloaded(library);
        }
    }

    @Override
    public void onLibraryUpdated(Library library) {
        final LibraryItem item = findLibraryItem(library);
        if (item != null) {
            item.onLibraryUpdated(library);
        }
    }

    @Override
    public void onLibraryFailed(Library library, int reason, String message) {
        final LibraryItem item = findLibraryItem(library);
        if (item != null) {
            item.onLibraryFailed(library, reason, message);
        }
    }

    @Override
    public void onLibraryProgress(Library library, long totalSize, long downloadedSize, int progress) {
        final LibraryItem item = findLibraryItem(library);
        if (item != null) {
            item.onLibraryProgress(library, totalSize, downloadedSize, progress);
        }
    }

    @Override
    public void onStatusChanged(Prayer prayer, TaggedValue currentStatus) {
        // Matching goes through the prayer's library, so the status reaches the row of the parent
        // library. The favourite changes (tag 12) come without a prayer.
        if (prayer == null)
            return;
        // The prayer's library may have no visible row, for example while another screen section
        // is scrolled into view; then the status is ignored.
        final LibraryItem item = findLibraryItem(prayer.getLibrary());
        if (item != null) {
            item.onStatusChanged(prayer, currentStatus);
        }
    }
}
