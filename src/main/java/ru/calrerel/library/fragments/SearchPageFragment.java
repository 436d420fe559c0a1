/*
 * Base for search pages; onQueryChanged does nothing unless a subclass overrides it.
 */
package ru.calrerel.library.fragments;

public class SearchPageFragment extends BaseFragment {

    public void onQueryChanged(String query, Object data) {

    }

}
