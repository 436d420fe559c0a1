/*
 * Holds the title view of a group header; passing true to the superclass makes FlexibleAdapter
 * treat this holder as a sticky header.
 */
package ru.calrerel.library.favorites;

import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import ru.calrerel.allinone.preaching.R;

public class NecessaryGroupHeaderViewHolder extends FlexibleViewHolder {

    /**
     * Package-private so that NecessaryGroupHeaderItem can set the text directly during binding.
     */
    TextView titleView;

    public NecessaryGroupHeaderViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter, true);
        titleView = view.findViewById(R.id.title);
    }
}
