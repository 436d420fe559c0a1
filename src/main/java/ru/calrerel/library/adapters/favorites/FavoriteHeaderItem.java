/*
 * Section header row for the favorites list; it shows a single title string. Two headers are equal
 * when their titles are equal, so the adapter treats headers with the same title as the same
 * section. Headers can be neither selected nor swiped.
 */
package ru.calrerel.library.adapters.favorites;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

public class FavoriteHeaderItem extends AbstractHeaderItem<FavoriteHeaderViewHolder> {


    private String title;

    public FavoriteHeaderItem(String title) {
        // The title is required because both equals and binding dereference it.
        if (title == null) {
            throw new NullPointerException("Title can't be null value");
        }

        this.title = title;

        setSelectable(false);
        setSwipeable(false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof FavoriteHeaderItem) {
            FavoriteHeaderItem item = (FavoriteHeaderItem)o;

            return title.equals(item.title);
        }

        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.favorite_item_header;
    }

    @Override
    public FavoriteHeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new FavoriteHeaderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FavoriteHeaderViewHolder holder, int position, List payloads) {
        holder.titleView.setText(title);
    }

}
