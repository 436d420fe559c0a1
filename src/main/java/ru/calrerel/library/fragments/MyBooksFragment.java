/*
 * Shows the library list and the favorites as two pages of a ViewPager, kept in step with a
 * TabLayout in both directions.
 */
package ru.calrerel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.calrerel.allinone.preaching.R;

public class MyBooksFragment extends BaseFragment {

    public static MyBooksFragment newInstance() {
        return new MyBooksFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_books, container, false);

        ViewPager pager = rootView.findViewById(R.id.container);
        // Uses the child fragment manager, so the page fragments are owned by this fragment.
        pager.setAdapter(new BooksPagerAdapter(getChildFragmentManager()));

        TabLayout tabLayout = rootView.findViewById(R.id.tabs);

        // One listener moves the tab highlight when the user swipes and the other moves the pager
        // when a tab is tapped; without both, the two controls drift apart.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        return rootView;
    }

    @Override
    public String getTitle() {
        return "Мои книги";
    }

    public class BooksPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public BooksPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Index 0 is the library list and 1 is favorites. Because getCount returns 2, the
            // pager never asks for any other index.
            switch (index) {
                case 0:
                    return LibraryListFragment.newInstance();
                case 1:
                    return FavoritesFragment.newInstance();
            }

            // this should NOT be reached
            throw new UnsupportedOperationException("please implement index");
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
