/*
 * Favorite prayer row that sits in a section under a FavoriteHeaderItem. Display and event
 * handling are inherited unchanged, the header is kept for sectioning, and the row can be neither
 * selected nor swiped.
 */
package ru.calrerel.library.adapters.favorites;

import eu.davidea.flexibleadapter.items.ISectionable;

import ru.brarevel.library.database.Track;

public class FavoritePrayerWithHeaderItem extends FavoritePrayerItem implements ISectionable<FavoritePrayerViewHolder, FavoriteHeaderItem> {

    private FavoriteHeaderItem header;

    public FavoritePrayerWithHeaderItem(Track track, FavoriteHeaderItem header) {
        super(track);

        setSelectable(false);
        setSwipeable(false);

        this.header = header;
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
