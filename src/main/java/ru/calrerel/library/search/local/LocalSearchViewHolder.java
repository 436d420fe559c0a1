/*
 * Row holder for local search hits: it finds the title view, and a tap on the row posts a
 * MessageEvent with code 14 and the bound LocalSearchItem on the default EventBus.
 */
package ru.calrerel.library.search.local;

import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import org.greenrobot.eventbus.EventBus;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.MessageEvent;

public class LocalSearchViewHolder extends FlexibleViewHolder {

    LocalSearchItem item;
    TextView titleView;

    public LocalSearchViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
        titleView = view.findViewById(R.id.context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is whatever LocalSearchItem.bindViewHolder last stored, so the event
                // matches the row as it is shown.
                EventBus.getDefault().post(new MessageEvent(14, item));
            }
        });

    }
}
