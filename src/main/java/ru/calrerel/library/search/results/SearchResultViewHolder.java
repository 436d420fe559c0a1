/*
 * Holds the title, context and count views of one search result row. A tap posts a MessageEvent
 * with code 18 and the bound item to the default EventBus.
 */
package ru.calrerel.library.search.results;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.MessageEvent;

public class SearchResultViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;
    TextView contextView;
    TextView countView;
    SearchResultItem item;

    public SearchResultViewHolder(View view, SearchCallbacks callbacks) {
        super(view);
        this.titleView = view.findViewById(R.id.prayer_title);
        this.contextView = view.findViewById(R.id.context);
        this.countView = view.findViewById(R.id.context_count);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // item is read at tap time, so it is the result bound last, or null before the
                // first bind.
                EventBus.getDefault().post(new MessageEvent(18, item));
            }
        });
    }
}
