/*
 * Shows the user's favorite items in a vertical list with sticky section headers, or an
 * empty-state panel when there are none. onCreateView loads the favorites from the repository and
 * sets the empty panel at once. It builds the adapter only after the audio service is connected,
 * so the list has no adapter until then. The adapter and the fragment are registered with the
 * downloader and the audio connector, and onDestroyView removes all four registrations. Playback
 * status changes tagged 10 or 12 reload the favorites and push them into the adapter.
 */
package ru.calrerel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.favorites.FavoriteAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.dividers.LibraryDividerDecoration;
import ru.calrerel.library.dividers.SectionDividerDecoration;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.repository.DatabaseUpdater;
import ru.calrerel.library.repository.LibraryRepository;

public class FavoritesFragment extends BaseListFragment implements DatabaseUpdater.UpdateListener, AudioService.PlaybackListener
{
    private RecyclerView recyclerView;
    private FavoriteAdapter adapter;
    private List<AbstractFlexibleItem> favorites;
    private ScrollView noFavoritesContainer;

    /**
     * favorites must already be assigned. An empty list shows the panel, and any other size hides
     * it.
     */
    private void updateEmptyView()
    {
        if (favorites.size() == 0)
            noFavoritesContainer.setVisibility(View.VISIBLE);
        else
            noFavoritesContainer.setVisibility(View.GONE);
    }

    public static FavoritesFragment newInstance()
    {
        return new FavoritesFragment();
    }

    public FavoritesFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.favorites, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new LibraryDividerDecoration(getActivity()));
        recyclerView.addItemDecoration(new SectionDividerDecoration(getActivity()));
        noFavoritesContainer = view.findViewById(R.id.no_favorites_container);
        // Load favorites
        favorites = LibraryRepository.getInstance().getFavoriteItems();
        updateEmptyView();

        // Creating the adapter and registering it as a listener wait for the audio connection, so
        // adapter stays null and the RecyclerView stays empty until run is called.
        AudioConnector.runWhenConnected(new AudioConnector.PendingAction()
        {
            @Override
            public void run()
            {
                // Create the adapter once the audio service is connected
                adapter = new FavoriteAdapter(view, FavoritesFragment.this, layoutManager, favorites);
                // Headers are shown from the first layout and stick to the top while scrolling.
                adapter.showAllHeaders();
                adapter.setDisplayHeadersAtStartUp(true);
                adapter.setStickyHeaders(true);
                recyclerView.setAdapter(adapter);
                PrayerDownloader.getInstance().addPrayerListener(adapter);
                PrayerDownloader.getInstance().addLibraryListener(adapter);
                AudioConnector.addListener(adapter);
            }
        });


        // The fragment itself listens for playback status so it can refresh the list in
        // onStatusChanged.
        AudioConnector.addListener(this);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // These removals match the three adapter registrations and the one fragment registration
        // made in onCreateView, so the shared listeners keep no reference to this view.
        PrayerDownloader.getInstance().removePrayerListener(adapter);
        PrayerDownloader.getInstance().removeLibraryListener(adapter);
        AudioConnector.removeListener(adapter);
        AudioConnector.removeListener(this);
    }

    @Override
    public int getTitleResId()
    {
        return R.string.top_tab_layout_favorites;
    }

    @Override
    public void onUpdateFinished()
    {
        // This only re-checks the empty panel against the current list. It does not reload the
        // favorites.
        updateEmptyView();
    }

    @Override
    public void onStatusChanged(Prayer prayer, TaggedValue status)
    {
        // Only tags 10 and 12 trigger a reload, and every other tag is ignored. The reload fetches
        // a fresh list, updates the panel, then replaces the adapter's data, so the adapter must
        // already exist.
        switch (status.getTag())
        {
            case 10:
            case 12:
                favorites = LibraryRepository.getInstance().getFavoriteItems();
                updateEmptyView();
                adapter.updateDataSet(favorites);
                break;
        }
    }
}
