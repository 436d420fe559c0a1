/*
 * Looks up the header's title TextView once, so FavoriteHeaderItem can set the text directly on
 * each bind. The true flag given to the base class marks it as a sticky header.
 */
package ru.calrerel.library.adapters.favorites;

import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import ru.calrerel.allinone.preaching.R;

public class FavoriteHeaderViewHolder extends FlexibleViewHolder {
    TextView titleView;

    public FavoriteHeaderViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter, true);

        titleView = view.findViewById(R.id.title);
    }


}
