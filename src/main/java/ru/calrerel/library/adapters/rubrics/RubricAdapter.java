/*
 * A FragmentAdapter over rubric list items that only fixes the item type; RubricViewHolder casts
 * its adapter to this class.
 */
package ru.calrerel.library.adapters.rubrics;

import androidx.fragment.app.Fragment;

import java.util.List;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import ru.calrerel.library.adapters.FragmentAdapter;

public class RubricAdapter extends FragmentAdapter<AbstractFlexibleItem> {


    public RubricAdapter(Fragment fragment, List<AbstractFlexibleItem> items) {
        super(fragment, items);
    }

}
