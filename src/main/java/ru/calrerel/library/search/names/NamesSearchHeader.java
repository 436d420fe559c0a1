/*
 * Section header for the name search results; it behaves like FavoriteHeaderItem but uses its own
 * layout.
 */
package ru.calrerel.library.search.names;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.favorites.FavoriteHeaderItem;

public class NamesSearchHeader extends FavoriteHeaderItem {

    public NamesSearchHeader(String title) {
        super(title);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.names_search_header;
    }
}
