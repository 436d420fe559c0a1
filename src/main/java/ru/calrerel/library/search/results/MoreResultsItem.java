/*
 * "More results" row that closes one library's section. It shows how many results remain and
 * toggles a progress bar while more are fetched. It keeps the last holder it was bound to, so
 * setShowProgress can update that holder at once. Taps reach the MoreResultsListener held by
 * SearchAdapter through MoreResultsViewHolder.
 */
package ru.calrerel.library.search.results;

import android.content.Context;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.ISectionable;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;

public class MoreResultsItem extends AbstractFlexibleItem<MoreResultsViewHolder> implements ISectionable<MoreResultsViewHolder, LibraryItem> {
    /**
     * Equality compares this header's library, so two rows for the same library count as the same
     * item.
     */
    private LibraryItem parentItem;
    private boolean showProgress;
    /**
     * Last holder this item was bound to. A recycled holder may since show another item, which
     * setShowProgress checks.
     */
    private MoreResultsViewHolder boundHolder;

    public MoreResultsItem(LibraryItem parentItem) {
        this.parentItem = parentItem;
        this.showProgress = false;
    }

    @Override
    public boolean equals(Object inObject) {
        if (this == inObject) {
            return true;
        } else if (inObject instanceof MoreResultsItem) {
            MoreResultsItem inItem = (MoreResultsItem) inObject;
            return parentItem.getLibrary().equals(
                    inItem.getHeader().getLibrary());
        }

        return false;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        // The moreItem check stops a recycled holder now showing a different row from getting this
        // row's progress state. The flag is stored either way and applied at the next bind.
        if (this.boundHolder != null && this.boundHolder.moreItem == this) {
            if (this.showProgress) {
                this.boundHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                this.boundHolder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    public boolean isShowProgress() {
        return this.showProgress;
    }

    @Override
    public LibraryItem getHeader() {
        return parentItem;
    }

    @Override
    public void setHeader(LibraryItem header) {
        this.parentItem = header;
    }

    @Override
    public MoreResultsViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The cast requires a SearchAdapter. The listener is copied into the holder here, so a
        // later setListener call does not reach holders that already exist.
        MoreResultsListener listener = ((SearchAdapter) adapter).getListener();
        return new MoreResultsViewHolder(view, listener);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MoreResultsViewHolder holder, int position, List payloads) {
        // Holder, header and item are linked on every bind so a tap reports the item currently
        // shown.
        this.boundHolder = holder;
        holder.header = getHeader();
        holder.moreItem = this;

        // The count comes from the header's remaining count; a null count throws on unboxing.
        int actualCount = parentItem.getRemainingCount();
        int sId;
        String text;

        // Picks the plural form: 1 and 21 use form 1; 2, 3, 4 and 22 use form 2; 0, 5, 11 to 14
        // and 15 use form 3.
        if (actualCount % 10 == 1 && actualCount % 100 != 11) {
            sId = R.string.search_in_libraries_result_1;
        } else if (actualCount % 10 > 1 && actualCount % 10 < 5 && actualCount % 100 / 10 != 1) {
            sId = R.string.search_in_libraries_result_2;
        } else {
            sId = R.string.search_in_libraries_result_3;
        }

        Context context = ((FragmentAdapter) adapter).getFragment().getActivity();
        // The count is formatted into the plural phrase first, and that phrase is then the single
        // argument of the search_in_libraries_more template.
        text = String.format(context.getString(R.string.search_in_libraries_more), String.format(context.getString(sId), actualCount));
        holder.countView.setText(text);

        // Progress visibility is set again on every bind so a recycled holder does not keep
        // another row's state.
        if (this.showProgress) {
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.global_search_more_item;
    }
}
