/*
 * A single header row with no per-item data; its view holder fills in all content once, when it is
 * created.
 */
package ru.calrerel.library.favorites;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

public class NecessaryDynamicHeaderItem extends AbstractFlexibleItem<NecessaryDynamicHeaderViewHolder> {

    /**
     * Any instance equals any other, so lookups in the adapter that rely on equals treat every
     * NecessaryDynamicHeaderItem as the same item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NecessaryDynamicHeaderItem) return true;
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.necessary_dynamic_header;
    }

    @Override
    public NecessaryDynamicHeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new NecessaryDynamicHeaderViewHolder(
                view, adapter);
    }

    /**
     * Nothing to bind, because the holder loads its text in its constructor.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, NecessaryDynamicHeaderViewHolder holder, int position, List payloads) {

    }
}
