/*
 * Loads the repository's necessary items on a background task and shows them in a list with
 * dividers and sticky headers, under the tab title this page reports. The load is queued with
 * runWhenConnected, so it starts only once the audio service connection exists. While the view
 * exists, the adapter is registered with the prayer downloader as a library listener, and
 * onDestroyView removes it.
 */
package ru.calrerel.library.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.favorites.FavoritesAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.dividers.LibraryDividerDecoration;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.repository.DatabaseUpdater;
import ru.calrerel.library.repository.LibraryRepository;

public class PrayerListFragment extends TabPageFragment implements DatabaseUpdater.UpdateListener {
    private RecyclerView resultsList;
    private FavoritesAdapter resultsAdapter;
    private RelativeLayout progressContainer;

    public static PrayerListFragment newInstance() {
        return new PrayerListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list, container, false);

        progressContainer = rootView.findViewById(R.id.progress_loader_container);

        resultsList = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultsList.setLayoutManager(linearLayoutManager);
        resultsList.addItemDecoration(new LibraryDividerDecoration(getActivity()));

        // Starts empty; LoadTask fills it once loading finishes.
        resultsAdapter = new FavoritesAdapter(this, linearLayoutManager, new ArrayList<eu.davidea.flexibleadapter.items.AbstractFlexibleItem>());
        resultsAdapter.showAllHeaders();
        resultsAdapter.setStickyHeaders(true, (ViewGroup) rootView.findViewById(R.id.sticky_header_container));
        resultsList.setAdapter(resultsAdapter);

        // Paired with the removal in onDestroyView, so the downloader stops notifying an adapter
        // whose views are gone.
        PrayerDownloader.getInstance().addLibraryListener(resultsAdapter);

        // The load waits for the audio connection, and each call to onCreateView queues a fresh
        // load.
        AudioConnector.runWhenConnected(new AudioConnector.PendingAction() {
            @Override
            public void run() {
                new LoadTask().execute();
            }
        });

        return rootView;
    }

    @Override
    public int getTabTitleRes() {
        return R.string.top_tab_layout_necessary;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        PrayerDownloader.getInstance().removeLibraryListener(resultsAdapter);
    }

    @Override
    public void onUpdateFinished() {
    }

    public class LoadTask extends AsyncTask<Object, Object, Object> {

        private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> results;

        @Override
        protected Object doInBackground(Object... params) {
            long start = System.currentTimeMillis();

            results = LibraryRepository.getInstance().getNecessaryItems();

            long duration = System.currentTimeMillis() - start;

            // The load is padded to at least Formatters.delayMillis, so the spinner shows for a
            // minimum time. Example: with a 300 ms minimum and a 50 ms query, it sleeps 250 ms; a
            // load that already took longer goes on at once.
            long minimum = Formatters.delayMillis;
            if (minimum - duration > 0) {
                try {
                    Thread.sleep(minimum - duration);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Swaps the spinner for the list, whose data was set on the main thread.
            progressContainer.setVisibility(View.GONE);

            if (resultsAdapter != null) {
                resultsAdapter.updateDataSet(results);
            }

            resultsList.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // The spinner is shown and the list hidden until onPostExecute swaps them.
            progressContainer.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.GONE);
        }
    }

}
