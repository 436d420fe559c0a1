/*
 * Holds the progress bar and count text of a "more results" row. The click handler is attached
 * once, in the constructor. It reads header and moreItem at tap time, and
 * MoreResultsItem.bindViewHolder sets both, so a tap always reports the item bound last.
 */
package ru.calrerel.library.search.results;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.calrerel.allinone.preaching.R;

public class MoreResultsViewHolder extends RecyclerView.ViewHolder {
    ProgressBar progressBar;
    TextView countView;
    /**
     * Both are null until the first bind, so a tap before then passes nulls to the listener.
     */
    LibraryItem header;
    MoreResultsItem moreItem;
    MoreResultsListener listener;

    public MoreResultsViewHolder(View view, final MoreResultsListener listener) {
        super(view);
        this.progressBar = view.findViewById(R.id.pbLoader);
        this.countView = view.findViewById(R.id.more_results_count);
        this.listener = listener;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field, not the constructor argument, is read, and with no listener the tap
                // is ignored.
                if (MoreResultsViewHolder.this.listener != null) {
                    MoreResultsViewHolder.this.listener.onMoreClick(MoreResultsViewHolder.this.moreItem, MoreResultsViewHolder.this.header);
                }
            }
        });
    }
}
