/*
 * A divider row in the navigation list with no content. Its holder is created non-sticky, and
 * nothing is bound to it.
 */
package ru.calrerel.library.navigation;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

public class NavigationDividerItem extends AbstractFlexibleItem<NavigationDividerViewHolder> {


    /**
     * Any two dividers compare equal, so equals-based lookups cannot tell several dividers in one
     * list apart.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof NavigationDividerItem;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.navigation_divider_item;
    }

    @Override
    public NavigationDividerViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new NavigationDividerViewHolder(
                view, adapter, false);
    }

    /**
     * Nothing to bind; the row's look comes entirely from its layout.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, NavigationDividerViewHolder holder, int position, List payloads) {

    }
}
