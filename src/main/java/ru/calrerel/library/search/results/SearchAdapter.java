/*
 * Adapter for the search result list, built on FragmentAdapter over flexible items. Besides the
 * items, it holds an optional header view that holds the sticky section headers, and the listener
 * and callbacks that item classes read when they create view holders.
 */
package ru.calrerel.library.search.results;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;

public class SearchAdapter extends FragmentAdapter<AbstractFlexibleItem> {
    /**
     * Optional view holding the sticky header container; it may be null.
     */
    private View headerView;
    private MoreResultsListener listener;
    private SearchCallbacks callbacks;

    public SearchAdapter(View headerView, Fragment fragment, List<AbstractFlexibleItem> items) {
        super(fragment, items);
        this.headerView = headerView;
    }

    /**
     * It must be set before "more results" holders are created, because MoreResultsItem copies it
     * only at creation.
     */
    public void setListener(MoreResultsListener listener) {
        this.listener = listener;
    }

    // Container that hosts the sticky section headers, to pass to setStickyHeaders(true, container)
    public ViewGroup getStickySectionHeadersHolder() {
        // Without a header view there is no container and null is returned.
        if (headerView != null) {
            return headerView.findViewById(R.id.sticky_header_container);
        }

        return null;
    }

    public MoreResultsListener getListener() {
        return listener;
    }

    /**
     * SearchResultItem reads this when creating each result holder.
     */
    public SearchCallbacks getCallbacks() {
        return callbacks;
    }
}
