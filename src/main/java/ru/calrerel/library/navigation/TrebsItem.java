/*
 * A navigation row with a single button that posts a type-52 MessageEvent on the default EventBus
 * when tapped. The button comes from TrebsViewHolder, and the click action is attached at bind
 * time.
 */
package ru.calrerel.library.navigation;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.MessageEvent;

public class TrebsItem extends AbstractFlexibleItem<TrebsViewHolder> {

    @Override
    public boolean equals(Object o) {
        // All TrebsItem instances compare equal.
        return o == this || o instanceof TrebsItem;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.navigation_trebs_item;
    }

    @Override
    public TrebsViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new TrebsViewHolder(view.getContext(),
                view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, TrebsViewHolder holder, int position, List payloads) {
        // The listener is set on every bind and captures nothing from the item, so on a recycled
        // holder it just replaces an identical action.
        holder.trebsButton.setOnClickListener(v ->
                EventBus.getDefault().post(new MessageEvent(52, null)));
    }
}
