/*
 * Tablet screen showing the prayer list beside the prayer text, each held as a child fragment. On
 * first creation both children are built from this fragment's arguments; after recreation they are
 * taken back from the child fragment manager under the keys written in onSaveInstanceState.
 * restoreChildFragments replaces only a child whose library or prayer id differs from the new
 * state, and otherwise applies the searches to the existing text fragment. Bus messages 47 and 48
 * hide and show the list pane.
 */
package ru.calrerel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.brarevel.library.database.Library;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.utils.GlobalSearchResultInfo;
import ru.calrerel.library.utils.LocalSearchResultInfo;

public class TabletPrayerFragment extends BaseFragment {

    private LibraryPrayerListFragment listFragment;
    private PrayerTextFragment textFragment;
    private FrameLayout prayersContainer;

    public TabletPrayerFragment() {
        setHasOptionsMenu(true);
    }

    public static TabletPrayerFragment newInstance(Bundle args) {
        TabletPrayerFragment fragment = new TabletPrayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void saveChildState(Bundle outState) {
        // Calls the child's onSaveInstanceState directly, so the bundle gets the child's
        // PRAYER_ID.
        textFragment.onSaveInstanceState(outState);
    }

    public void restoreChildFragments(Bundle currentState) {
        // getLong gives 0 for a missing key; the values are boxed to Long.
        Long currentLibraryId = currentState.getLong("LIBRARY_ID");
        Long currentPrayerId = currentState.getLong("PRAYER_ID");

        FragmentTransaction tx = null;
        // Comparing a long with a Long unboxes it, so the numbers are compared: argument 5 against
        // state 5 keeps the list fragment.
        if (listFragment.getArguments().getLong("LIBRARY_ID") != currentLibraryId) {
            listFragment = LibraryPrayerListFragment.newInstance(currentState);

            tx = getChildFragmentManager().beginTransaction();
            tx.replace(R.id.prayers, listFragment);
        }

        // With the same prayer the text fragment is kept and the searches are applied to it; a new
        // fragment reads them from the state bundle itself.
        if (textFragment.getArguments().getLong("PRAYER_ID") != currentPrayerId) {
            textFragment = PrayerTextFragment.newInstance(currentState);

            // A single transaction holds either or both replacements and is committed only when
            // something was replaced.
            if (tx == null) {
                tx = getChildFragmentManager().beginTransaction();
            }
            tx.replace(R.id.prayer_text, textFragment);
        } else {
            LocalSearchResultInfo localSearchResultInfo = currentState.getParcelable("LOCAL_SEARCH_RESULT_INFO");
            GlobalSearchResultInfo globalSearchResultInfo = currentState.getParcelable("GLOBAL_SEARCH_RESULT_INFO");

            if (localSearchResultInfo != null) {
                textFragment.applyLocalSearch(localSearchResultInfo);
            }

            if (globalSearchResultInfo != null) {
                textFragment.applyGlobalSearch(globalSearchResultInfo);
            }
        }

        if (tx != null) {
            tx.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prayer_tablet_text, container, false);

        prayersContainer = rootView.findViewById(R.id.prayers);
        FrameLayout textContainer = rootView.findViewById(R.id.prayer_text);

        if (savedInstanceState == null) {
            // Both children share this fragment's arguments, so the list and the text start from
            // the same ids.
            listFragment = LibraryPrayerListFragment.newInstance(getArguments());
            textFragment = PrayerTextFragment.newInstance(getArguments());

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.prayers, listFragment);
            fragmentTransaction.replace(R.id.prayer_text, textFragment);
            fragmentTransaction.commit();
        } else {
            // The keys match those written in onSaveInstanceState.
            listFragment = (LibraryPrayerListFragment) getChildFragmentManager().getFragment(savedInstanceState, "PRAYER_FRAGMENT_INSTANCE");
            textFragment = (PrayerTextFragment) getChildFragmentManager().getFragment(savedInstanceState, "PRAYER_TEXT_FRAGMENT_INSTANCE");
        }

        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.type) {
            case 47:
                prayersContainer.setVisibility(View.GONE);
                break;
            case 48:
                prayersContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        getChildFragmentManager().putFragment(outState, "PRAYER_FRAGMENT_INSTANCE", listFragment);
        getChildFragmentManager().putFragment(outState, "PRAYER_TEXT_FRAGMENT_INSTANCE", textFragment);
    }

    @Override
    public String getTitleText() {
        // The title is that of the library named by the arguments, or null when no library
        // matches; a missing key looks up id 0.
        Long libraryId = getArguments().getLong("LIBRARY_ID");
        Library library = ru.calrerel.library.repository.LibraryRepository.getInstance().getLibraryById(libraryId);

        return library != null ? library.getTitle() : null;
    }

}
