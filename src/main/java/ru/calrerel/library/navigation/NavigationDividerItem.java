package ru.calrerel.library.navigation;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

/**
 * Stateless divider row; it binds no data and handles no clicks.
 */
public class NavigationDividerItem extends AbstractFlexibleItem<NavigationDividerViewHolder> {

    private LayoutInflater inflater;

    @Override
    public boolean equals(Object o) {
        // Every divider equals every other divider, so the adapter treats any two as the same
        // item.
        return o == this || o instanceof NavigationDividerItem;
    }

    @Override
    public int d() {
        return R.layout.navigation_divider_item;
    }

    @Override
    public NavigationDividerViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The inflater is built once from the first parent's context and reused, so the passed-in
        // inflater is ignored.
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }
        // The last argument passes false as the view holder's sticky-header flag.
        return new NavigationDividerViewHolder(
                this.inflater.inflate(d(), parent, false), adapter, false);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, NavigationDividerViewHolder holder, int position, List payloads) {

    }
}
