package ru.calrerel.library.favorites;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

/**
 * Fixed header whose content is loaded once in the view holder.
 */
public class NecessaryDynamicHeaderItem extends AbstractFlexibleItem<NecessaryDynamicHeaderViewHolder> {

    private LayoutInflater inflater;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // All instances are equal, so the adapter keeps at most one such header.
        if (o instanceof NecessaryDynamicHeaderItem) return true;
        return false;
    }

    @Override
    public int d() {
        return R.layout.necessary_dynamic_header;
    }

    /**
     * Nothing is bound, so the header text is not refreshed when the holder is reused.
     */
    @Override
    public NecessaryDynamicHeaderViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }
        return new NecessaryDynamicHeaderViewHolder(
                this.inflater.inflate(d(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, NecessaryDynamicHeaderViewHolder holder, int position, List payloads) {

    }
}
