/*
 * A plain FlexibleAdapter for the navigation list. NavigationItemViewHolder casts its adapter to
 * this type, so navigation items must be shown through it.
 */
package ru.calrerel.library.navigation;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

public class NavigationAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

    public NavigationAdapter(List<AbstractFlexibleItem> items) {
        super(items);
    }
}
