package ru.calrerel.library.adapters;

import androidx.fragment.app.Fragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

/**
 * A FlexibleAdapter that keeps the hosting fragment, so items can reach its activity when binding.
 */
public class FragmentAdapter<VH extends IFlexible> extends FlexibleAdapter<VH> {

	private Fragment fragment;
	
	public FragmentAdapter(Fragment fragment, List<VH> items) {
		super(items);
		this.fragment = fragment;
	}

	public Fragment getFragment() {
		return fragment;
	}

}
