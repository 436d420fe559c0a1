package ru.calrerel.library.adapters.favorites;

import eu.davidea.flexibleadapter.f.g_2;

import ru.brarevel.library.database.Track;

/**
 * A favorite track row that belongs under a section header. Equality still comes from the track id
 * and position only, not from the header.
 */
public class FavoritePrayerWithHeaderItem extends FavoritePrayerItem implements g_2<FavoritePrayerViewHolder, FavoriteHeaderItem> {

    private FavoriteHeaderItem header;

    public FavoritePrayerWithHeaderItem(Track track, FavoriteHeaderItem header) {
        super(track);

        c(false);
        e(false);

        this.header = header;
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
