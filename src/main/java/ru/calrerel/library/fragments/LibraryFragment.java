/*
 * Shows the libraries of one rubric, as a vertical list on phones or a grid on tablets. The rubric
 * id comes from the arguments. onCreateView builds an empty adapter, then calls onUpdateFinished,
 * which later database updates also call. Each call waits for the audio connection and starts a
 * RubricLoadTask. The task reads the rubric's items in the background and keeps the loader visible
 * for at least Formatters.delayMillis. It then gives the items to the adapter on the UI thread.
 * onDestroyView undoes the registrations made in onCreateView and cancels the latest load.
 */
package ru.calrerel.library.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import ru.brarevel.library.database.Rubric;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.items.LibraryAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.dividers.GridSpacingDecoration;
import ru.calrerel.library.dividers.LibraryDividerDecoration;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.repository.DatabaseUpdater;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.AppConfig;

public class LibraryFragment extends BaseListFragment implements DatabaseUpdater.UpdateListener
{
    /**
     * Set in onCreate only when arguments exist. It stays null otherwise, and getTitleText then
     * returns null.
     */
    private Long rubricId;
    private LibraryAdapter adapter;
    /**
     * Written by the background task and read in onPostExecute. It is null until a load succeeds,
     * which counts as empty for the no-audio panel.
     */
    private List<AbstractFlexibleItem> items;
    /**
     * The most recently started load, which onDestroyView cancels.
     */
    private RubricLoadTask loadTask;

    private LinearLayout noAudioContainer;
    private RelativeLayout progressContainer;

    public void updateNoAudioVisibility()
    {
        // A null list and an empty list both show the panel.
        if (items == null || items.size() == 0)
            noAudioContainer.setVisibility(View.VISIBLE);
        else
            noAudioContainer.setVisibility(View.GONE);
    }

    public class RubricLoadTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected Object doInBackground(Object... params)
        {
            long startTime = System.currentTimeMillis();
            Rubric rubric = LibraryRepository.getInstance().getRubricById(rubricId);
            // A missing rubric leaves items untouched, so onPostExecute shows the previous list
            // again.
            if (rubric == null)
                return null;

            items = LibraryRepository.getInstance().getLibraryItemsForRubric(rubric);
            // delta is the minimum display time minus the time already spent. With a 500 ms delay
            // and a 200 ms load, the task sleeps 300 ms, and a load over 500 ms gives a negative
            // delta and no sleep.
            long delta = startTime + Formatters.delayMillis - System.currentTimeMillis();
            if (delta > 0)
            {
                try
                {
                    // An interrupt, as from cancel(true), just ends the wait early.
                    Thread.sleep(delta);
                }
                catch (InterruptedException e)
                {
                    // do nothing
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so the loader shows before any work
            // starts.
            progressContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the UI thread after the load. AsyncTask skips this step for a cancelled
            // task, and a null adapter is not updated.
            progressContainer.setVisibility(View.GONE);
            updateNoAudioVisibility();
            if (adapter != null)
                adapter.updateDataSet(items);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.d("LibraryFragment", "onActivityCreated");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            rubricId = getArguments().getLong("RUBRIC_ID");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.list, container, false);
        noAudioContainer = view.findViewById(R.id.no_audio_container);
        progressContainer = view.findViewById(R.id.progress_loader_container);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        int orientation = AppActivity.getOrientation();
        LinearLayoutManager layoutManager;
        if (AppActivity.isTablet())
        {
            // Tablets use 5 columns in portrait and 6 otherwise. The spacing decoration below
            // repeats the same choice so the gaps fit the grid.
            int spanCount = (orientation == Configuration.ORIENTATION_PORTRAIT) ? 5 : 6;
            layoutManager = new GridLayoutManager(container.getContext(), spanCount);
        }
        else
        {
            layoutManager = new LinearLayoutManager(container.getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }

        recyclerView.setLayoutManager(layoutManager);
        // Starts empty, and RubricLoadTask fills it.
        adapter = new LibraryAdapter(this, layoutManager, new ArrayList<AbstractFlexibleItem>());
        recyclerView.setAdapter(adapter);

        if (!AppActivity.isTablet())
            recyclerView.addItemDecoration(new LibraryDividerDecoration(container.getContext()));
        else
            recyclerView.addItemDecoration(new GridSpacingDecoration(container.getContext(), orientation == Configuration.ORIENTATION_PORTRAIT
                ? 5 : 6, R.dimen.grid_margins));

        // The first load takes the same path as a finished database update.
        onUpdateFinished();

        // Only phones register for library download events, and onDestroyView removes the
        // registration under the same check.
        if (!AppActivity.isTablet())
            PrayerDownloader.getInstance().addLibraryListener(adapter);

        DatabaseUpdater.getInstance().addListener(this);
        AudioConnector.addListener(adapter);

        if (!isReady())
            view.setAlpha(0.0f);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (loadTask != null)
            loadTask.cancel(true);

        if (!AppActivity.isTablet())
            PrayerDownloader.getInstance().removeLibraryListener(adapter);

        AudioConnector.removeListener(adapter);
        DatabaseUpdater.getInstance().removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.d("LibraryFragment", "onSaveInstanceState");
        outState.putLong("RUBRIC_ID", rubricId);
    }

    @Override
    public void onUpdateFinished()
    {
        // Each call starts a new task once the audio service is connected. Repeated updates can
        // therefore start several loads, and only the last one is kept in loadTask.
        AudioConnector.runWhenConnected(new AudioConnector.PendingAction()
        {
            @Override
            public void run()
            {
                loadTask = new RubricLoadTask();
                loadTask.execute();
            }
        });
    }

    @Override
    public String getTitleText()
    {
        // In all-in-one builds the title is the rubric's title, or null when there is no id or no
        // matching rubric. Other builds always use the app name.
        if (AppConfig.isAllInOneApp())
        {
            if (rubricId != null)
            {
                Rubric rubric = LibraryRepository.getInstance().getRubricById(rubricId);
                if (rubric != null)
                    return rubric.getTitle();
            }
        }
        else
        {
            return AppActivity.getAppContext().getString(R.string.app_name);
        }

        return null;
    }

    /**
     * The bundle is expected to hold a long under RUBRIC_ID, which onCreate reads.
     */
    public static LibraryFragment newInstance(Bundle bundle)
    {
        LibraryFragment fragment = new LibraryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
