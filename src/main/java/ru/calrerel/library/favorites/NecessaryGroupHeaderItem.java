/*
 * Section header for one NecessaryGroup. It binds the group's title into a sticky
 * NecessaryGroupHeaderViewHolder and is the header that LibraryItemWithHeader items point to.
 */
package ru.calrerel.library.favorites;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;

import java.util.List;

import ru.brarevel.library.database.NecessaryGroup;
import ru.calrerel.allinone.preaching.R;

public class NecessaryGroupHeaderItem extends AbstractHeaderItem<NecessaryGroupHeaderViewHolder> {

    /**
     * Must be non-null and have a non-null id, because equals dereferences both.
     */
    private NecessaryGroup necessaryGroup;

    public NecessaryGroupHeaderItem(NecessaryGroup necessaryGroup) {
        this.necessaryGroup = necessaryGroup;
    }

    /**
     * Two headers are equal when their groups have equal ids, even if they are distinct objects
     * with different titles. For example, two instances wrapping separate group objects that both
     * have id 5 count as the same section.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NecessaryGroupHeaderItem) {
            NecessaryGroupHeaderItem inItem = (NecessaryGroupHeaderItem) o;
            return this.necessaryGroup.getId().equals(inItem.necessaryGroup.getId());
        }
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.favorite_item_header;
    }

    @Override
    public NecessaryGroupHeaderViewHolder createViewHolder(View view,
                                                           FlexibleAdapter adapter) {
        return new NecessaryGroupHeaderViewHolder(
                view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, NecessaryGroupHeaderViewHolder holder, int position, List payloads) {
        // The title is set on every bind, so a recycled holder that last showed another group is
        // overwritten.
        holder.titleView.setText(necessaryGroup.getTitle());
    }
}
