/*
 * A bare FlexibleViewHolder whose creator chooses whether it acts as a sticky header;
 * NavigationDividerItem passes false.
 */
package ru.calrerel.library.navigation;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public class NavigationDividerViewHolder extends FlexibleViewHolder {

    public NavigationDividerViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }
}
