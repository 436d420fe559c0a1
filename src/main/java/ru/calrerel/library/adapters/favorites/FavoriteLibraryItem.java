package ru.calrerel.library.adapters.favorites;

import eu.davidea.flexibleadapter.f.g_2;

import ru.brarevel.library.database.Library;
import ru.calrerel.library.items.LibraryItem;
import ru.calrerel.library.items.LibraryViewHolder;

/**
 * A library row in the favorites list that also belongs under a header. The header may be replaced
 * later through the setter.
 */
public class FavoriteLibraryItem extends LibraryItem implements g_2<LibraryViewHolder, FavoriteHeaderItem> {

    private FavoriteHeaderItem header;

    public FavoriteLibraryItem(Library library, FavoriteHeaderItem header) {
        super(library);

        this.header = header;

        c(false);
        e(false);
    }


    @Override
    public FavoriteHeaderItem h() {
        return header;
    }

    @Override
    public void a(FavoriteHeaderItem header) {
        this.header = header;
    }

}
