/*
 * One local search hit: a prayer, a title, the query that found it and start and end positions.
 * When a row is bound, the first case-insensitive match of the trimmed query in the title is
 * painted black on yellow. The item puts itself into the holder so that a tap can send it on. Two
 * items are equal when their title, query and prayer match.
 */
package ru.calrerel.library.search.local;

import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;

public class LocalSearchItem extends AbstractFlexibleItem<LocalSearchViewHolder> {

    /**
     * The positions are only passed in and read back through the getters; binding the row does not
     * use them.
     */
    private int startPosition;
    private int endPosition;
    private String title;
    private String query;
    private Prayer prayer;

    public LocalSearchItem(Prayer prayer, int startPosition, int endPosition, String title, String query) {
        super();
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.title = title;
        this.query = query;
        this.prayer = prayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof LocalSearchItem) {
            LocalSearchItem inItem = (LocalSearchItem) o;
            // Items count as equal when title, query and prayer match; the positions are ignored.
            return !(!title.equals(inItem.title) || !query.equals(inItem.query) || !prayer.equals(inItem.prayer));
        }
        return false;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public Prayer getPrayer() {
        return prayer;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public LocalSearchViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new LocalSearchViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, LocalSearchViewHolder holder, int position, List list) {
        // The holder keeps this item so its click listener posts the item the row currently shows.
        holder.item = this;
        Spannable s = Spannable.Factory.getInstance().newSpannable(title);
        // The query is trimmed and lowercased, but the title is only lowercased, so spaces at the
        // start of the title still count when the index is found.
        String query = this.query.trim().toLowerCase();
        // Get the start index of the match
        int pos = title.toLowerCase().indexOf(query);
        // If there is a match
        if (pos > -1) {
            // Change the text color of the matching string
            s.setSpan(new ForegroundColorSpan(Color.BLACK), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Change the background color of the matching string
            s.setSpan(new BackgroundColorSpan(Color.rgb(255, 227, 56)), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.titleView.setText(s);
    }

    @Override
    public int getLayoutRes() {
        // Layout that createViewHolder's view is inflated from.
        return R.layout.local_search_item;
    }
}
