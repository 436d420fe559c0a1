/*
 * Runs a library search on a background task and shows the result as a list with sticky headers, a
 * progress view while loading, or a message when the query is empty or nothing matches. The first
 * query comes from the fragment arguments, or from saved state after recreation, and later ones
 * arrive through onQueryChanged. Each new query cancels the previous task before starting a new
 * one. The views switch state in onPreExecute and onPostExecute, which run on the main thread.
 */
package ru.calrerel.library.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.favorites.FavoriteAdapter;
import ru.calrerel.library.dividers.SectionDividerDecoration;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.repository.LibraryRepository;

public class NamesSearchFragment extends SearchPageFragment {
    private RecyclerView resultsList;
    private FavoriteAdapter resultsAdapter;
    private RelativeLayout progressContainer;
    private TextView errorMessage;
    /**
     * The task for the latest query, kept so the next query can cancel it.
     */
    private SearchTask searchTask;

    private FrameLayout stickyHeaderContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.names_search, container, false);

        resultsList = rootView.findViewById(R.id.recyclerView);
        stickyHeaderContainer = rootView.findViewById(R.id.sticky_header_container);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // The adapter starts empty; results arrive through updateDataSet.
        resultsAdapter = new FavoriteAdapter(rootView, this, linearLayoutManager, new ArrayList<eu.davidea.flexibleadapter.items.AbstractFlexibleItem>());
        resultsAdapter.showAllHeaders();
        resultsAdapter.setStickyHeaders(true, stickyHeaderContainer);
        resultsList.setLayoutManager(linearLayoutManager);
        resultsList.setAdapter(resultsAdapter);
        resultsList.addItemDecoration(new SectionDividerDecoration(getActivity()));
        resultsList.setVisibility(View.GONE);

        errorMessage = rootView.findViewById(R.id.error_message);
        errorMessage.setVisibility(View.GONE);

        progressContainer = rootView.findViewById(R.id.progress_loader_container);
        progressContainer.setVisibility(View.GONE);

        // Saved state wins over the arguments. If it lacks the key, the query becomes null and no
        // search starts.
        String query = getArguments().getString("SEARCH_STRING");
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("SEARCH_STRING");
        }
        // The first query goes through the same cancel-and-start path as later changes.
        onQueryChanged(query, null);

        return rootView;
    }

    public static NamesSearchFragment newInstance(String query) {
        Bundle b = new Bundle();
        b.putString("SEARCH_STRING", query);
        NamesSearchFragment fragment = new NamesSearchFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onQueryChanged(String query, Object arg) {
        // A null query starts nothing, so the views stay in the hidden state set above.
        if (query == null) {
            return;
        }

        if (searchTask != null) {
            // cancel(true) can interrupt the worker. A cancelled AsyncTask does not run
            // onPostExecute, so an older search cannot replace the results of a newer one.
            searchTask.cancel(true);
        }

        searchTask = new SearchTask();
        searchTask.execute(query);
    }

    public class SearchTask extends AsyncTask<String, Object, Object> {

        private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> results;
        private String query;

        @Override
        protected Object doInBackground(String... params) {
            long start = System.currentTimeMillis();

            query = params[0];
            results = LibraryRepository.getInstance().search(query);

            // Non-empty searches are padded up to Formatters.delayMillis, so the progress view
            // stays up for at least that long. Example: with a 500 ms minimum and a 120 ms search,
            // it sleeps 380 ms. Empty queries still call search but return at once.
            if (!query.isEmpty()) {
                long duration = System.currentTimeMillis() - start;

                long minimum = Formatters.delayMillis;
                if (minimum - duration > 0) {
                    try {
                        // An interrupt, such as one from cancel(true), just ends the wait early.
                        Thread.sleep(minimum - duration);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            progressContainer.setVisibility(View.GONE);
            // An empty query shows the enter prompt. A non-empty one shows either the results with
            // their sticky header or the nothing-found text.
            if (query != null && !query.isEmpty()) {
                if (results.size() > 0) {
                    stickyHeaderContainer.setVisibility(View.VISIBLE);

                    resultsAdapter.updateDataSet(results);
                    resultsList.setVisibility(View.VISIBLE);
                } else {
                    errorMessage.setText(R.string.common_nothing_found);
                    errorMessage.setVisibility(View.VISIBLE);
                }
            } else {
                errorMessage.setText(R.string.common_please_enter);
                errorMessage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Hides every result view and shows the spinner, so onPostExecute only has to reveal
            // the one view it needs.
            resultsList.setVisibility(View.GONE);
            errorMessage.setVisibility(View.GONE);
            stickyHeaderContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }
}
