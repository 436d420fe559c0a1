/*
 * Method-less interface that SearchAdapter hands to each SearchResultViewHolder on creation.
 */
package ru.calrerel.library.search.results;

public interface SearchCallbacks {
}
