/*
 * Extends the flexible adapter so that items it binds can reach the fragment that owns the list;
 * the fragment is given once, at construction.
 */
package ru.calrerel.library.adapters;

import androidx.fragment.app.Fragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

public class FragmentAdapter<T extends IFlexible> extends FlexibleAdapter<T> {

	private Fragment fragment;
	
	public FragmentAdapter(Fragment fragment, List<T> items) {
		super(items);
		this.fragment = fragment;
	}

	public Fragment getFragment() {
		return fragment;
	}

}
