/*
 * Adapter for the local search results list that hands its fragment and items to FragmentAdapter,
 * using an empty list when items is null.
 */
package ru.calrerel.library.search.local;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.calrerel.library.adapters.FragmentAdapter;

public class LocalSearchAdapter extends FragmentAdapter<LocalSearchItem> {

    public LocalSearchAdapter(Fragment fragment, List<LocalSearchItem> items) {
        super(fragment, (items == null ? new ArrayList<LocalSearchItem>() : items));
    }

}
