/*
 * A single navigation row offering the purchase or the subscription. SubscribeViewHolder does all
 * the work, using the view's own context.
 */
package ru.calrerel.library.navigation;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

public class SubscribeItem extends AbstractFlexibleItem<SubscribeViewHolder> {


    @Override
    public boolean equals(Object o) {
        // All SubscribeItem instances compare equal.
        return o == this || o instanceof SubscribeItem;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.navigation_subscribe;
    }

    @Override
    public SubscribeViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new SubscribeViewHolder(view.getContext(),
                view, adapter);
    }

    /**
     * Empty, because the holder sets up its content and starts loading prices in its constructor.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, SubscribeViewHolder holder, int position, List payloads) {

    }
}
