/*
 * Hosts the search pages in a tab strip and view pager: a names search, a global search and a
 * local search of a prayer's text. Building the tabs and the pager is deferred to
 * SearchTabsInitializer, which runs once the audio service is connected, because the tab set and
 * the local page read the service's current prayer; onDestroyView withdraws the action if it is
 * still pending. The query and the selected tab live in fields, are saved with the page fragments
 * into instance state, and reach the pages through the adapter once all three pages are tracked.
 */
package ru.calrerel.library.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.widgets.SearchTabLayout;
import ru.calrerel.library.wrappers.PrayerTextWrapper;

public class SearchFragment extends BaseFragment {

    private SearchPagerAdapter pagerAdapter;
    /**
     * setSearchQuery stores "" in place of null.
     */
    private String searchQuery = "";
    /**
     * Holds a tab tag; tags 0, 1 and 2 match positions because the tabs are added in tag order, so
     * openSelectedTab can pass it to getTabAt.
     */
    private Integer tabId = 0;
    private ViewPager viewPager;
    private SearchTabLayout tabLayout;
    private SearchTabsInitializer tabInitializer;

    private void openSelectedTab() {
        // Stays a no-op until the initializer has built the tab layout.
        if (tabId == null || tabLayout == null) {
            return;
        }

        TabLayout.Tab selectedTab = tabLayout.getTabAt(tabId);

        if (selectedTab != null) {
            Log.d("SearchFragment", "Open tab " + tabId);
            selectedTab.select();
            if (getActivity() != null) {
                // select() on an already selected tab does not call onTabSelected, so the listener
                // is called directly to move the pager anyway.
                tabSelectedListener.onTabSelected(selectedTab);
            }
        } else {
            Log.d("SearchFragment", "Error open tab " + tabId);
        }
    }

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The tab's tag becomes tabId and the pager follows the tab's position.
            tabId = (Integer) tab.getTag();
            viewPager.setCurrentItem(tab.getPosition());

            switch (tabId) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
            }
        }
    };

    public SearchFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search, container, false);
        tabInitializer = new SearchTabsInitializer(rootView, savedInstanceState);
        // Runs at once if the service is already connected, otherwise later, possibly after
        // onResume.
        AudioConnector.runWhenConnected(tabInitializer);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps a late connection from building tabs into a destroyed view.
        AudioConnector.removePendingAction(tabInitializer);
    }

    private class SearchTabsInitializer implements AudioConnector.PendingAction {
        private Bundle savedState;
        private View rootView;

        public SearchTabsInitializer(View rootView, Bundle savedState) {
            this.savedState = savedState;
            this.rootView = rootView;
        }

        @Override
        public void run() {
            tabLayout = rootView.findViewById(R.id.tab_layout);
            tabLayout.addTab(
                    tabLayout.newTab()
                            .setText(R.string.search_name_title)
                            .setTag(0));
            tabLayout.addTab(
                    tabLayout.newTab()
                            .setText(R.string.search_global_title)
                            .setTag(1));

            // The local tab is added only when the current prayer's text size is non-zero.
            if (AudioConnector.getService().getCurrentPrayer().getTextSize() != 0) {
                tabLayout.addTab(
                        tabLayout.newTab()
                                .setText(R.string.search_local_title)
                                .setTag(2));
            }

            tabLayout.wrapTabViews();

            tabLayout.setTabSelectionListener(new SearchTabLayout.TabSelectionListener() {
                @Override
                public boolean allowTabClick(Object tag) {
                    // Tabs other than 2 are always allowed; for tab 2 with no prayer text open, a
                    // dialog offers to open the current prayer and the click is refused.
                    int id = (int) tag;
                    if (2 == id) {
                        if (!((AppActivity) getActivity()).isPrayerTextOpen()) {
                            final Prayer currentPrayer = AudioConnector.getService().getCurrentPrayer();
                            String message = String.format(getString(R.string.search_local_not_opened_content), currentPrayer.getTitle());

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.search_local_not_opened_title);
                            builder.setMessage(message);
                            builder.setCancelable(false);

                            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((AppActivity) getActivity()).openPrayer(currentPrayer);
                                    // After opening the prayer, tab 2 is selected and the held
                                    // query is sent again so the new page sees it.
                                    tabLayout.getTabAt(2).select();
                                    setSearchQuery(searchQuery);
                                }
                            });
                            builder.setNegativeButton(R.string.common_no_thanks, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    tabLayout.getTabAt(1).select();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        // The result reflects the state at click time; the dialog's buttons later
                        // select a tab themselves.
                        return ((AppActivity) getActivity()).isPrayerTextOpen();
                    }

                    return true;
                }

            });
            tabLayout.setOnTabSelectedListener(tabSelectedListener);

            // The adapter is built with the query held before any restore below.
            pagerAdapter = new SearchPagerAdapter(getFragmentManager(), searchQuery, searchedPrayer());
            // Restoring before setAdapter lets the adapter track the page fragments recreated from
            // state.
            pagerAdapter.restoreFragments(savedState);

            viewPager = rootView.findViewById(R.id.view_pager);
            viewPager.setAdapter(pagerAdapter);
            // A limit of 2 keeps all three pages alive, so the adapter can track all of them and
            // updateQuery can reach each one.
            viewPager.setOffscreenPageLimit(2);

            // Saved query and tab are read after the adapter is built, so the adapter is created
            // with the query held before restore; both are applied here, as onResume may have run.
            if (savedState != null) {
                searchQuery = savedState.getString("SEARCH_STRING");
                tabId = savedState.getInt("TAB_ID");
                openSelectedTab();
                setSearchQuery(searchQuery);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Until the initializer has run, both calls only store the query.
        openSelectedTab();
        setSearchQuery(searchQuery);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d("SearchFragment", "onSaveInstanceState");

        outState.putString("SEARCH_STRING", searchQuery);
        outState.putInt("TAB_ID", tabId);

        if (pagerAdapter != null) {
            // Page fragments are saved only once the adapter exists.
            pagerAdapter.saveFragments(outState);
        }
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    public void setSearchQuery(String query) {
        searchQuery = query != null ? query : "";

        if (pagerAdapter != null) {
            // The adapter receives the argument as it was passed, together with the prayer to
            // search.
            pagerAdapter.updateQuery(query, searchedPrayer());
        }
    }

    /** The prayer whose text is open, else the player's current one. */
    private static Prayer searchedPrayer() {
        Prayer open = PrayerTextWrapper.getCurrentPrayer();
        // The fallback calls getService, so it relies on a connected audio service.
        return open != null ? open : AudioConnector.getService().getCurrentPrayer();
    }

    public void selectTab(int tabId) {
        this.tabId = tabId;
        openSelectedTab();
    }

    /**
     * Tracks live page fragments by position in a SparseArray, filled when a page is instantiated
     * or restored from state and emptied when a page is destroyed, so queries can be pushed to
     * pages the base adapter has already made.
     */
    public static class SearchPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private String query;
        private Prayer prayer;
        private SparseArray<Fragment> fragments = new SparseArray<>();
        /**
         * Three pages are reported even when the local tab is not added.
         */
        private static int pageCount = 3;
        private FragmentManager fragmentManager;

        public SearchPagerAdapter(FragmentManager fm, String query, Prayer prayer) {
            super(fm);
            this.fragmentManager = fm;
            this.query = query;
            this.prayer = prayer;
        }

        // creates the page and remembers it by position
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns a restored or existing fragment, or calls getItem to make a
            // new one.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        public void saveFragments(Bundle outState) {

            // The count goes first, then each page under an indexed key; restoreFragments reads
            // the same keys.
            outState.putInt("SearchFragmentCount", getFragmentCount());
            for (int i = 0; i < getFragmentCount(); i++) {
                fragmentManager.putFragment(outState, "SearchFragment" + i, getFragmentAt(i));
            }
        }

        public int getFragmentCount() {
            return fragments.size();
        }

        public Fragment getFragmentAt(int i) {
            return fragments.get(i);
        }

        // page fragment for the given position
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position) {
                case 0:
                    // Pages take the query at creation; later changes reach them through
                    // onQueryChanged.
                    fragment = NamesSearchFragment.newInstance(query);
                    break;

                case 1:
                    fragment = GlobalSearchFragment.newInstance(query);
                    break;

                case 2:
                    // The local page needs the audio service; without it the result is null.
                    if (AudioConnector.getService() != null) {
                        fragment = LocalSearchFragment.newInstance(query, prayer);
                    }

                    break;
            }

            return fragment;
        }

        // removes the page and forgets it
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);

            super.destroyItem(container, position, object);
        }

        // page count
        @Override
        public int getCount() {

            return pageCount;
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {

            return "Page " + position;
        }

        public void updateQuery(String query, Prayer prayer) {

            // Nothing is pushed until all three pages are tracked.
            if (getFragmentCount() < pageCount) {
                return;
            }

            for (int i = 0; i < pageCount; i++) {
                // Each tracked page must be a SearchPageFragment or the cast throws.
                SearchPageFragment searchFragment = (SearchPageFragment) getFragmentAt(i);
                searchFragment.onQueryChanged(query, prayer);
            }
        }

        public void restoreFragments(Bundle saved) {
            if (saved != null) {
                int count = saved.getInt("SearchFragmentCount");

                for (int i = 0; i < count; i++) {
                    fragments.put(i, fragmentManager.getFragment(saved, "SearchFragment" + i));
                }
            }
        }
    }
}
