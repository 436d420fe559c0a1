/*
 * Forwards download events from PrayerDownloader to the matching LibraryItem row of the favorites
 * list, but only when that row is currently on screen. Every listener callback runs the same
 * lookup, findLibraryItem, which walks the visible range reported by the LinearLayoutManager
 * passed in at construction; events for rows that are not visible are dropped. The adapter also
 * returns the container for sticky section headers from the owning fragment's view.
 */
package ru.calrerel.library.favorites;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.brarevel.library.database.Library;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.items.LibraryItem;
import ru.calrerel.library.download.PrayerDownloader;

public class FavoritesAdapter extends FragmentAdapter<AbstractFlexibleItem> implements PrayerDownloader.LibraryListener {

    /**
     * Must be the layout manager of the RecyclerView this adapter is attached to, because its
     * visible positions are used directly as indices into this adapter's items.
     */
    private LinearLayoutManager layoutManager;

    public FavoritesAdapter(Fragment fragment, LinearLayoutManager layoutManager, List<AbstractFlexibleItem> items) {
        super(fragment, items);
        this.layoutManager = layoutManager;
    }

    /**
     * Scans positions first..last visible, both inclusive, skips rows that are not LibraryItem
     * (such as section headers), and returns the first item whose library equals the argument, or
     * null. Example: with visible positions 3..7 and a header at 5, positions 3, 4, 6 and 7 are
     * compared.
     */
    private LibraryItem findLibraryItem(Library library) {
        int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();

        // A negative first position (RecyclerView.NO_POSITION, -1) means nothing is laid out, for
        // example an empty list, so no item can match.
        if (firstVisibleIndex < 0) {
            return null;
        }

        for (int i = firstVisibleIndex; i<=lastVisibleIndex; ++i) {
            AbstractFlexibleItem item = getItem(i);
            if (!(item instanceof LibraryItem)) {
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
     * This callback and the four below share one pattern: look up the visible row for the library
     * and, only if one is found, pass the event on unchanged.
     */
    @Override
    public void onLibraryStarted(Library library) {
        LibraryItem libraryItem = findLibraryItem(library);
        if (libraryItem != null) {
            libraryItem.onLibraryStarted(library);
        }
    }

    @Override
    public void onLibraryDownloaded(Library library) {
        LibraryItem libraryItem = findLibraryItem(library);
        if (libraryItem != null) {
            libraryItem.onLibraryDownloaded(library);
        }

    }

    @Override
    public void onLibraryUpdated(Library library) {
        LibraryItem libraryItem = findLibraryItem(library);
        if (libraryItem != null) {
            libraryItem.onLibraryUpdated(library);
        }

    }

    // Container that hosts the sticky section headers, to pass to setStickyHeaders(true, container)
    public ViewGroup getStickySectionHeadersHolder() {
        // The fragment has no view before it is created or after it is destroyed, so callers can
        // get null here.
        View view = getFragment().getView();
        if (view == null) {
            return null;
        }

        return (ViewGroup) view.findViewById(R.id.sticky_header_container);
    }

    @Override
    public void onLibraryFailed(Library library, int errorCode, String errorMessage) {
        LibraryItem libraryItem = findLibraryItem(library);
        if (libraryItem != null) {
            libraryItem.onLibraryFailed(library, errorCode, errorMessage);
        }
    }

    @Override
    public void onLibraryProgress(Library library, long totalSize, long downloadedSize, int percentage) {
        LibraryItem libraryItem = findLibraryItem(library);
        if (libraryItem != null) {
            libraryItem.onLibraryProgress(library, totalSize, downloadedSize, percentage);
        }
    }
}
