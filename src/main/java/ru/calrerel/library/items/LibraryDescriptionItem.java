/*
 * Shows a library's signature and its shortened, expandable description. The item keeps the
 * description state in its own fields, so a recycled holder can be bound again in the same state.
 * Equality is by library id.
 */
package ru.calrerel.library.items;

import android.text.SpannableStringBuilder;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import ru.brarevel.library.database.Library;
import ru.calrerel.allinone.preaching.R;

public class LibraryDescriptionItem extends AbstractFlexibleItem<DescriptionViewHolder> {
    private Library library;
    /**
     * Written by DescriptionViewHolder after it shortens or expands the text. Null means the text
     * has not been processed yet or fit without a link.
     */
    private SpannableStringBuilder expandedDescription;
    /**
     * The full description captured from the view's tag. It is restored when the cached text is
     * reused, so a later click on the link can still read the full text from the tag.
     */
    private CharSequence savedTag;

    public LibraryDescriptionItem(Library library) {
        this.library = library;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof LibraryDescriptionItem) {
            LibraryDescriptionItem inItem = (LibraryDescriptionItem) o;
            return library.getId().equals(inItem.library.getId());
        }
        return false;
    }

    public void setExpandedDescription(SpannableStringBuilder expandedDescription) {
        this.expandedDescription = expandedDescription;
    }

    @Override
    public DescriptionViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new DescriptionViewHolder(view);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, final DescriptionViewHolder holder, int position, List payloads) {
        // Holders are recycled, and ellipsizeDescription saves the text only into an empty tag, so
        // an old text from another bind must be cleared first.
        holder.descriptionView.setTag(null);
        String description = library.getDescription();
        holder.signatureView.setText(library.getSignature());

        if (expandedDescription != null) {
            holder.descriptionView.setText(expandedDescription);
            holder.descriptionView.setTag(savedTag);
        } else {
            holder.descriptionView.setText(description);
            holder.ellipsizeDescription(holder.descriptionView, 3, "ещё", true, this);
            // The tag is set right away inside ellipsizeDescription, before its layout listener
            // runs, so it already holds the full description here.
            savedTag = (CharSequence) holder.descriptionView.getTag();
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.library_description;
    }
}
