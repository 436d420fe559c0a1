/*
 * One clickable navigation entry, defined by a title string resource, an icon drawable resource
 * and an integer id. Its optional listener is called by NavigationItemViewHolder when the row is
 * tapped; the title and icon are applied on each bind.
 */
package ru.calrerel.library.navigation;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

public class NavigationItem extends AbstractFlexibleItem<NavigationItemViewHolder> {

    /**
     * titleRes and iconRes are resource ids passed to setText and setImageResource; itemId is the
     * only field that equals looks at.
     */
    public int titleRes, iconRes, itemId;

    public OnItemClickListener listener;

    /**
     * Equality depends only on itemId, so two entries with id 3 but different titles or icons
     * count as the same item.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NavigationItem) {
            NavigationItem other = (NavigationItem) o;
            return this.itemId == other.itemId;
        }
        return false;
    }

    /**
     * Leaves the ids at 0 and the listener null, so the fields must be assigned before the item is
     * bound.
     */
    public NavigationItem() {

    }

    public NavigationItem(int titleRes, int iconRes, int itemId, OnItemClickListener listener) {
        super();
        this.titleRes = titleRes;
        this.itemId = itemId;
        this.iconRes = iconRes;
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.navigation_item;
    }

    @Override
    public NavigationItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new NavigationItemViewHolder(
                view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, NavigationItemViewHolder holder, int position, List payloads) {
        holder.title.setText(titleRes);
        holder.icon.setImageResource(iconRes);
    }

    /**
     * Receives the tapped item itself, so one listener can serve several entries and branch on
     * itemId.
     */
    public interface OnItemClickListener {
        void onItemClick(NavigationItem item);
    }
}
