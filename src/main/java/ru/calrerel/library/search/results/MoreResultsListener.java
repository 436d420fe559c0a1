/*
 * Callback for taps on a "more results" row, given the tapped item and its section header.
 */
package ru.calrerel.library.search.results;

public interface MoreResultsListener {
    void onMoreClick(MoreResultsItem moreItem, LibraryItem header);
}
