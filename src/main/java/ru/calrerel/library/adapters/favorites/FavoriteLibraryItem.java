/*
 * Library row in the favorites list that also belongs to a section under a FavoriteHeaderItem. All
 * display and download handling comes from LibraryItem, and the row can be neither selected nor
 * swiped.
 */
package ru.calrerel.library.adapters.favorites;

import eu.davidea.flexibleadapter.items.ISectionable;

import ru.brarevel.library.database.Library;
import ru.calrerel.library.items.LibraryItem;
import ru.calrerel.library.items.LibraryViewHolder;

public class FavoriteLibraryItem extends LibraryItem implements ISectionable<LibraryViewHolder, FavoriteHeaderItem> {

    private FavoriteHeaderItem header;

    public FavoriteLibraryItem(Library library, FavoriteHeaderItem header) {
        super(library);

        this.header = header;

        setSelectable(false);
        setSwipeable(false);
    }


    @Override
    public FavoriteHeaderItem getHeader() {
        return header;
    }

    @Override
    public void setHeader(FavoriteHeaderItem header) {
        this.header = header;
    }

}
