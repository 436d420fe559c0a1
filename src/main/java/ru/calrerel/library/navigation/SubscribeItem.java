package ru.calrerel.library.navigation;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

/**
 * Subscription row; all its logic is in the view holder and it binds nothing.
 */
public class SubscribeItem extends AbstractFlexibleItem<SubscribeViewHolder> {

    private LayoutInflater inflater;

    @Override
    public boolean equals(Object o) {
        // Every subscribe row equals every other one.
        return o == this || o instanceof SubscribeItem;
    }

    @Override
    public int d() {
        return R.layout.navigation_subscribe;
    }

    @Override
    public SubscribeViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }
        // The parent's context is passed so the holder can load prices and HTML text.
        return new SubscribeViewHolder(parent.getContext(),
                this.inflater.inflate(d(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, SubscribeViewHolder holder, int position, List payloads) {

    }
}
