package ru.calrerel.library.navigation;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.MessageEvent;

/**
 * Row with a single button that posts event type 52.
 */
public class TrebsItem extends AbstractFlexibleItem<TrebsViewHolder> {
    private LayoutInflater inflater;

    @Override
    public boolean equals(Object o) {
        // Every such row equals every other one.
        return o == this || o instanceof TrebsItem;
    }

    @Override
    public int d() {
        return R.layout.navigation_trebs_item;
    }

    @Override
    public TrebsViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }
        return new TrebsViewHolder(parent.getContext(),
                this.inflater.inflate(d(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, TrebsViewHolder holder, int position, List payloads) {
        // The listener is set again on each bind; it does not depend on the position.
        holder.trebsButton.setOnClickListener(v ->
                EventBus.b().a(new MessageEvent(52, null)));
    }
}
