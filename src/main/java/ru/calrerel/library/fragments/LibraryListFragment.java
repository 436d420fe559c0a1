/*
 * Lists the user's books and reloads them off the main thread each time a database update
 * finishes. onCreateView builds the list with an empty adapter and starts the first load. It
 * registers the adapter with the downloader and the audio connector and the fragment with the
 * database updater; onDestroyView removes the same three registrations. LoadBooksTask shows the
 * loader, fetches the items into the shared books field in the background, keeps the loader up for
 * a minimum time, then hides it, sets the empty view and passes the list to the adapter.
 */
package ru.calrerel.library.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.List;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.dividers.LibraryDividerDecoration;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.items.LibraryAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.repository.DatabaseUpdater;
import ru.calrerel.library.repository.LibraryRepository;

public class LibraryListFragment extends BaseListFragment implements DatabaseUpdater.UpdateListener {

    /**
     * Written on the task's background thread and read on the main thread in onPostExecute; stays
     * null until the first load completes.
     */
    private List<AbstractFlexibleItem> books;
    private LibraryAdapter adapter;
    private LinearLayout noAudioContainer;
    private RelativeLayout progressContainer;

    public static LibraryListFragment newInstance() {
        return new LibraryListFragment();
    }

    /**
     * Treats "not loaded yet" (null) the same as an empty result. It must run after onCreateView
     * has found noAudioContainer.
     */
    public void updateEmptyState() {
        if (books == null || books.size() == 0) {
            noAudioContainer.setVisibility(View.VISIBLE);
        } else {
            noAudioContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list,container, false);
        noAudioContainer = view.findViewById(R.id.no_audio_container);
        progressContainer = view.findViewById(R.id.progress_loader_container);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Starts empty; the real items arrive through updateDataSet once LoadBooksTask finishes.
        adapter = new LibraryAdapter(this, linearLayoutManager, new ArrayList<>());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LibraryDividerDecoration(getActivity()));
        // Starts the first load directly instead of waiting for a database update to finish.
        onUpdateFinished();
        PrayerDownloader.getInstance().addLibraryListener(adapter);
        DatabaseUpdater.getInstance().addListener(this);
        AudioConnector.addListener(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each removal matches a registration in onCreateView, so the singletons stop calling the
        // adapter and fragment of a destroyed view.
        PrayerDownloader.getInstance().removeLibraryListener(adapter);
        AudioConnector.removeListener(adapter);
        DatabaseUpdater.getInstance().removeListener(this);
    }

    @Override
    public void onUpdateFinished() {
        // The task is handed to AudioConnector.runWhenConnected instead of being started directly.
        AudioConnector.runWhenConnected(new AudioConnector.PendingAction() {
            @Override
            public void run() {
                new LoadBooksTask().execute();
            }
        });
    }

    public class LoadBooksTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            long startTime = System.currentTimeMillis();

            books = LibraryRepository.getInstance().getPayItems();

            // keep the loader visible for at least this long
            long delay = Formatters.delayMillis;
            // For example, with a delay of 500 ms and a fetch of 120 ms, waitTime is 380 and the
            // thread sleeps 380 ms. A fetch longer than the delay gives a negative value and no
            // sleep.
            long elapsed = System.currentTimeMillis() - startTime;
            long waitTime = delay - elapsed;

            if (waitTime > 0) {
                try {
                    // An interrupt ends the wait early and is swallowed; the task still completes
                    // and onPostExecute runs.
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            progressContainer.setVisibility(View.GONE);

            updateEmptyState();

            // Before the adapter gets data, the loader is hidden and the empty view is set from
            // the same books list.
            if (adapter != null) {
                adapter.updateDataSet(books);
            }
        }

        @Override
        protected void onPreExecute() {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.top_tab_layout_my_books;
    }
}
