/*
 * Runs a delayed server search over libraries and their prayers, and shows the matches grouped by
 * library under sticky headers. Each query change cancels pending requests. When the text is not
 * empty and no timer is pending, it starts a 3-second timer whose task posts the library search to
 * the handler's thread, using whatever searchString holds at that moment. LibraryResultsCallback
 * flattens the reply into result rows plus optional "more" items, stores them in results and
 * builds a new adapter over a copy. Tapping a "more" item requests that library's prayers, and
 * PrayerResultsCallback splices the rows not yet shown into results where the "more" item stood.
 */
package ru.calrerel.library.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.search.results.LibraryItem;
import ru.calrerel.library.search.results.MoreResultsItem;
import ru.calrerel.library.search.results.MoreResultsListener;
import ru.calrerel.library.search.results.SearchAdapter;
import ru.calrerel.library.search.results.SearchCallbacks;
import ru.calrerel.library.search.results.SearchResultItem;
import ru.calrerel.library.dividers.SearchDividerDecoration;
import ru.calrerel.library.network.RestClient;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.rest.model.search.LibraryFoundResponse;
import ru.calrerel.library.rest.model.search.PrayerFoundResponse;

public class GlobalSearchFragment extends SearchPageFragment implements SearchCallbacks, MoreResultsListener
{
    /**
     * Finishes one "more results" request. It keeps the clicked MoreResultsItem so the reply can
     * find where its rows belong.
     */
    private class PrayerResultsCallback implements RestClient.PrayerSearchListener
    {
        private MoreResultsItem moreItem;

        public PrayerResultsCallback(Long libraryId, MoreResultsItem moreItem)
        {
            this.moreItem = moreItem;
        }

        @Override
        public void onSuccess(List<PrayerFoundResponse> results)
        {
            // The header's remaining count is the number of matches not yet shown for this library.
            // For example, 12 matches with 3 shown gives 9.
            LibraryItem header = moreItem.getHeader();
            // A newer search replaces results with a new list, which makes the old "more" item's
            // index -1. Insertion is then skipped, but progress is still cleared below.
            int index = GlobalSearchFragment.this.results.indexOf(moreItem);
            if (index > -1)
            {
                List<SearchResultItem> prayerItems = new ArrayList<>();
                // Only the last remainingCount entries are used, because the earlier ones are
                // already on screen. With 12 results and a remaining count of 9, i runs from 3 to
                // 11.
                for (int i = results.size() - header.getRemainingCount().intValue(); i < results.size(); i++)
                {
                    PrayerFoundResponse prayerResult = results.get(i);
                    Prayer prayer = LibraryRepository.getInstance().getPrayerById(prayerResult.id);
                    // Prayers missing from the local repository are logged and skipped, so fewer
                    // rows than the remaining count may be inserted.
                    if (prayer == null)
                    {
                        Log.e("GlobalSearch", "Prayer with id " + prayerResult.id.toString() + " not found.");
                        continue;
                    }

                    SearchResultItem item = new SearchResultItem(searchString, header, prayer,
                            prayerResult.wordIndex, prayerResult.allContextCount, prayerResult.context);
                    prayerItems.add(item);
                }

                // Inserting at the "more" item's position pushes it to index + count, where it is
                // then removed. With the item at 5 and 4 new rows, the rows take 5 to 8 and the
                // item at 9 is dropped.
                GlobalSearchFragment.this.results.addAll(index, prayerItems);
                GlobalSearchFragment.this.results.remove(index + prayerItems.size());
                // The adapter gets a copy, so later in-place edits of results don't change its
                // data set directly.
                adapter.updateDataSet(new ArrayList<AbstractFlexibleItem>(GlobalSearchFragment.this.results));
            }

            // Clearing progress on every reply lets the same item be clicked again.
            moreItem.setShowProgress(false);
        }

        @Override
        public void onFailure()
        {
            // Clearing the flag lets the user retry the same "more" item after the error toast.
            moreItem.setShowProgress(false);
            Toast.makeText(getActivity(), R.string.message_error_no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the whole result list for one search. The query is captured when the request is sent,
     * so every row carries the text that produced it.
     */
    private class LibraryResultsCallback implements RestClient.LibrarySearchListener
    {
        private String query;

        public LibraryResultsCallback(String query)
        {
            this.query = query;
        }

        @Override
        public void onSuccess(List<LibraryFoundResponse> results)
        {
            List<AbstractFlexibleItem> items = new ArrayList<>();
            for (int i = 0; i < results.size(); i++)
            {
                LibraryFoundResponse libraryResult = results.get(i);
                // Libraries unknown to the local repository are logged and skipped along with all
                // of their prayers.
                Library library = LibraryRepository.getInstance().getLibraryById(libraryResult.id);
                if (library == null)
                {
                    Log.e("GlobalSearch", "Library with id " + libraryResult.id.toString() + " not found.");
                    continue;
                }

                // The remaining count is the number still left to load: total matches minus the
                // prayers returned inline.
                LibraryItem libraryItem = new LibraryItem(library, libraryResult.allResultsCount.intValue() - libraryResult.mPrayersFound.size());
                // Each inline prayer becomes a row tied to libraryItem, its sticky header. A
                // library whose prayers all fail to resolve adds no rows.
                for (int j = 0; j < libraryResult.mPrayersFound.size(); j++)
                {
                    PrayerFoundResponse prayerResult = libraryResult.mPrayersFound.get(j);
                    Prayer prayer = LibraryRepository.getInstance().getPrayerById(prayerResult.id);
                    if (prayer == null)
                    {
                        Log.e("GlobalSearch", "Prayer with id " + prayerResult.id.toString() + " not found.");
                        continue;
                    }

                    SearchResultItem item = new SearchResultItem(query, libraryItem, prayer,
                            prayerResult.wordIndex, prayerResult.allContextCount, prayerResult.context);

                    items.add(item);
                }


                // A "more" item follows a library's rows only when matches remain. For example, 10
                // total with 3 inline leaves 7 and adds the item, while 3 with 3 leaves 0 and adds
                // none.
                if (libraryItem.getRemainingCount().intValue() > 0)
                {
                    items.add(new MoreResultsItem(libraryItem));
                }
            }

            // results is replaced, not merged. The new adapter, built on a copy, replaces the one
            // from onCreateView or an earlier reply.
            GlobalSearchFragment.this.results = items;
            adapter = new SearchAdapter(getView(), GlobalSearchFragment.this, new ArrayList<>(GlobalSearchFragment.this.results));
            adapter.setListener(GlobalSearchFragment.this);
            adapter.setDisplayHeadersAtStartUp(true);
            adapter.setStickyHeaders(true, adapter.getStickySectionHeadersHolder());
            recyclerView.setAdapter(adapter);
            // Success shows the list and its sticky header container, and hides both the error
            // text and the progress loader.
            recyclerView.setVisibility(View.VISIBLE);
            stickyHeaderContainer.setVisibility(View.VISIBLE);
            errorMessage.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        }

        @Override
        public void onFailure()
        {
            // On failure the error text takes the list's place. The sticky header container is
            // left as onQueryChanged set it, which is hidden.
            errorMessage.setText(R.string.message_error_no_internet);
            errorMessage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Items in display order: for each library, its result rows and then an optional "more" item.
     * Both callbacks read it, and PrayerResultsCallback edits it in place.
     */
    private List<AbstractFlexibleItem> results = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView errorMessage;
    private RelativeLayout progressContainer;

    private SearchAdapter adapter;

    private FrameLayout stickyHeaderContainer;

    /**
     * Holds the latest non-null query. The timer's runnable and onMoreClick read it when they run,
     * not when they are scheduled.
     */
    private String searchString;
    private RestClient searchClient;

    /**
     * Non-null while a delayed search is pending. It is reset to null when that search fires or is
     * cancelled, so the next query change can schedule another.
     */
    private Timer searchTimer;
    /**
     * Created in onCreateView, so posts run on the thread that created the view rather than on the
     * Timer's thread.
     */
    private Handler handler;

    public GlobalSearchFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.global_search, container, false);

        handler = new Handler();
        errorMessage = view.findViewById(R.id.error_message);
        errorMessage.setVisibility(View.GONE);
        progressContainer = view.findViewById(R.id.progress_loader_container);
        progressContainer.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recyclerView);
        stickyHeaderContainer = view.findViewById(R.id.sticky_header_container);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SearchDividerDecoration(getActivity()));
        // The first adapter wraps results directly and the list stays hidden. The initial query
        // then goes through onQueryChanged, so even the first search waits for the timer.
        adapter = new SearchAdapter(view, this, results);
        adapter.setListener(this);
        adapter.setDisplayHeadersAtStartUp(true);
        adapter.setStickyHeaders(true, adapter.getStickySectionHeadersHolder());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.GONE);

        searchClient = new RestClient();
        Bundle args = getArguments();
        String searchText = args.getString("SEARCH_STRING");
        onQueryChanged(searchText, null);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancels both request kinds and any pending timer. Clearing the field lets a later
        // onQueryChanged schedule a fresh timer.
        searchClient.cancelLibrarySearch();
        searchClient.cancelPrayerSearch();

        if (searchTimer != null)
        {
            searchTimer.cancel();
            searchTimer = null; // call again timer if query changed
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public static GlobalSearchFragment newInstance(String searchText)
    {
        // onCreateView reads the text back under the same SEARCH_STRING key, so the fragment
        // expects to be created here with arguments set.
        Bundle args = new Bundle();
        args.putString("SEARCH_STRING", searchText);
        GlobalSearchFragment fragment = new GlobalSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onMoreClick(MoreResultsItem item, LibraryItem header)
    {
        Log.d("GlobalSearch", "More item click for library: " + header.getLibrary().getId());
        // The progress flag blocks a second request for the same item while one is pending.
        if (!item.isShowProgress())
        {
            item.setShowProgress(true);
            searchClient.searchPrayers(header.getLibrary().getId(), searchString, new PrayerResultsCallback(header.getLibrary().getId(), item));
        }
    }

    @Override
    public void onQueryChanged(String query, Object viewPagerItem)
    {
        // A null query changes nothing, not even visibility or pending requests.
        if (query == null)
            return;

        searchString = query;
        recyclerView.setVisibility(View.GONE);
        stickyHeaderContainer.setVisibility(View.GONE);

        searchClient.cancelLibrarySearch();
        searchClient.cancelPrayerSearch();

        // Empty text cancels any pending timer and shows a prompt instead of searching.
        if (searchString.isEmpty())
        {
            if(searchTimer != null)
            {
                searchTimer.cancel();
                searchTimer = null; // call again timer if query changed
            }

            recyclerView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            errorMessage.setText(R.string.common_please_enter);
            errorMessage.setVisibility(View.VISIBLE);
        }
        else
        {
            errorMessage.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            // A timer is scheduled only when none is pending, so further changes during the 3000
            // ms wait don't restart it. Typing "a" at 0 ms and "ab" at 1000 ms searches "ab" at
            // 3000 ms.
            if (searchTimer == null)
            {
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // TimerTask.run executes on the Timer's own thread, so the search call and
                        // the field updates are posted through handler instead.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                searchClient.searchLibraries(searchString, new LibraryResultsCallback(searchString));
                                // Resetting after the search starts lets the next query change
                                // schedule a new delayed search.
                                if(searchTimer != null)
                                {
                                    searchTimer.cancel();
                                    searchTimer = null; // call again timer if query changed
                                }
                            }
                        });
                    }
                }, 3000);
            }
        }
    }
}
