package ru.calrerel.library.adapters.favorites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.f.b_2;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

/**
 * A section header for the favorites list. Two headers are equal when their titles are equal.
 */
public class FavoriteHeaderItem extends b_2<FavoriteHeaderViewHolder> {


    private String title;
    private LayoutInflater inflater;

    public FavoriteHeaderItem(String title) {
        // The title must not be null, since equals calls title.equals.
        if (title == null) {
            throw new NullPointerException("Title can't be null value");
        }

        this.title = title;

        // These flags are cleared here, and the library and prayer items set them the same way.
        c(false);
        e(false);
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
    public int d() {
        return R.layout.favorite_item_header;
    }

    @Override
    public FavoriteHeaderViewHolder a(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {

        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }

        View view = this.inflater.inflate(d(), parent, false);
        return new FavoriteHeaderViewHolder(view, adapter);
    }

    @Override
    public void a(FlexibleAdapter adapter, FavoriteHeaderViewHolder holder, int position, List payloads) {
        holder.titleView.setText(title);
    }

}
