/*
 * A LibraryItem that also belongs to a section, so FlexibleAdapter can group it under a
 * NecessaryGroupHeaderItem, whose holder is built as a sticky header.
 */
package ru.calrerel.library.favorites;

import eu.davidea.flexibleadapter.items.ISectionable;

import ru.brarevel.library.database.Library;
import ru.calrerel.library.items.LibraryItem;
import ru.calrerel.library.items.LibraryViewHolder;

public class LibraryItemWithHeader extends LibraryItem implements ISectionable<LibraryViewHolder, NecessaryGroupHeaderItem> {

    /**
     * Starts as the header given to the constructor and can be replaced through setHeader.
     */
    private NecessaryGroupHeaderItem header;

    public LibraryItemWithHeader(Library library, NecessaryGroupHeaderItem header) {
        super(library);
        this.header = header;
    }

    @Override
    public void setHeader(NecessaryGroupHeaderItem header) {
        this.header = header;
    }

    @Override
    public NecessaryGroupHeaderItem getHeader() {
        return header;
    }
}
