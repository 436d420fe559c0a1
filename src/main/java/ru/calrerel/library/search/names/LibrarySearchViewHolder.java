/*
 * Row holder for library search results: it holds the title, count and cover views, and acts as
 * the row's own click listener. A tap runs FlexibleViewHolder's click handling first, then posts a
 * MessageEvent with code 29 and the library on the default EventBus.
 */
package ru.calrerel.library.search.names;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import org.greenrobot.eventbus.EventBus;

import ru.brarevel.library.database.Library;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.MessageEvent;

public class LibrarySearchViewHolder extends FlexibleViewHolder {

    TextView titleView;
    TextView countView;
    ImageView coverView;
    Library library;

    public LibrarySearchViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter, true);
        titleView = view.findViewById(R.id.tvTitle);
        countView = view.findViewById(R.id.tvCount);
        coverView = view.findViewById(R.id.ivImage);

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // library is set by LibrarySearchItem.bindViewHolder.
        EventBus.getDefault().post(new MessageEvent(29, library));
    }
}
