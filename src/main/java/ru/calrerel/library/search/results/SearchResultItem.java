/*
 * One matching prayer inside a library section. Binding shows the prayer title, a count of matches
 * when there is more than one, and the context text with the first case-insensitive occurrence of
 * the query marked. Two items are equal when both prayer and context text are equal. A tap is
 * handled in the holder, which posts this item on EventBus.
 */
package ru.calrerel.library.search.results;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.ISectionable;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;

public class SearchResultItem extends AbstractFlexibleItem<SearchResultViewHolder> implements ISectionable<SearchResultViewHolder, LibraryItem> {
    /**
     * The raw query; it is trimmed and lowercased only when highlighting.
     */
    private String query;
    private String text;
    private Prayer prayer;
    private Integer wordIndex;
    /**
     * Unboxed when binding, so a null count throws there.
     */
    private Integer matchCount;
    private LibraryItem header;

    public SearchResultItem(String query, LibraryItem header, Prayer prayer, Integer wordIndex, Integer matchCount, String text) {
        this.query = query;
        this.prayer = prayer;
        this.wordIndex = wordIndex;
        this.matchCount = matchCount;
        this.text = text;
        this.header = header;
    }

    @Override
    public boolean equals(Object inObject) {
        if (this == inObject) {
            return true;
        } else if (inObject instanceof SearchResultItem) {
            SearchResultItem inItem = (SearchResultItem) inObject;
            // The same prayer with different context snippets gives separate items.
            return prayer.equals(inItem.getPrayer()) &&
                    text.equals(inItem.text);
        }

        return false;
    }

    public Prayer getPrayer() {
        return prayer;
    }

    public String getQuery() {
        return query;
    }

    public Integer getWordIndex() {
        return wordIndex;
    }

    @Override
    public LibraryItem getHeader() {
        return header;
    }

    @Override
    public void setHeader(LibraryItem header) {
        this.header = header;
    }

    @Override
    public SearchResultViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The cast requires a SearchAdapter. Callbacks are read once, when the holder is created.
        SearchCallbacks callbacks = ((SearchAdapter) adapter).getCallbacks();
        return new SearchResultViewHolder(view, callbacks);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, SearchResultViewHolder holder, int position, List payloads) {
        // The holder keeps this item so its click handler posts the result currently shown.
        holder.item = this;
        Context context = ((FragmentAdapter) adapter).getFragment().getActivity();
        int sId;

        // The counter is shown only for more than one match; 2, 3, 11 and 12 use form 2, while 21
        // and 31 use form 1.
        if (matchCount > 1) {
            holder.countView.setVisibility(View.VISIBLE);

            if (matchCount % 10 == 1 && matchCount % 100 != 11) {
                sId = R.string.search_in_libraries_conformity_1;
            } else {
                sId = R.string.search_in_libraries_conformity_2;
            }
            holder.countView.setText(String.format(context.getString(sId), matchCount));
        } else {
            holder.countView.setVisibility(View.GONE);
        }

        holder.titleView.setText(prayer.getTitle());
        // Highlight the first occurrence of the query in the context text
        Spannable contextText = Spannable.Factory.getInstance().newSpannable(text);
        // Query and text are both lowercased to match regardless of case. For query " Bread " and
        // text "Our daily bread", the search string is "bread", the index is 10, and the spans
        // cover 10 to 15. A blank query gives index 0 and an empty span.
        String searchQuery = query.trim().toLowerCase();
        int index = text.toLowerCase().indexOf(searchQuery);
        if (index > -1) {
            // The match gets black text on a fixed RGB background; both spans share the same
            // bounds.
            contextText.setSpan(new ForegroundColorSpan(Color.BLACK), index, index + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contextText.setSpan(new BackgroundColorSpan(Color.rgb(255, 227, 56)), index, index + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.contextView.setText(contextText);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.global_search_result_item;
    }
}
