/*
 * Lists the prayers of one library and keeps the prayer that the audio service is playing
 * selected. The library is reloaded from the LIBRARY_ID held in the arguments or in the saved
 * state. onCreateView builds the adapter and starts a load. It registers with the database
 * updater, the audio connector and the downloader, and onDestroyView undoes each of these.
 * LoadPrayersTask refreshes the library and fetches its items in the background, then sizes the
 * list, sets the empty view and reselects the current prayer. ToolbarScrollListener turns the
 * accumulated scroll distance into a vertical offset for the title view.
 */
package ru.calrerel.library.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.SelectableAdapter;

import java.util.List;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.dividers.SectionDividerDecoration;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.adapters.prayerlist.PrayerItem;
import ru.calrerel.library.adapters.prayerlist.PrayerListAdapter;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.repository.DatabaseUpdater;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.ThemeUtils;

public class LibraryPrayerListFragment extends BaseListFragment implements DatabaseUpdater.UpdateListener, AudioService.PlaybackListener {

    private Library library;
    private RecyclerView recyclerView;
    /**
     * Filled by LoadPrayersTask on a background thread and read by scrollToPrayer and
     * onPostExecute on the main thread; null before the first load.
     */
    private List<AbstractFlexibleItem> prayers;
    private PrayerListAdapter adapter;
    private LinearLayout noAudioContainer;
    private RelativeLayout progressContainer;
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.prayer_list, container, false);

        // Arguments take precedence over the saved bundle, so a fragment built by newInstance
        // reads LIBRARY_ID from its arguments even when it is recreated.
        if (getArguments() != null) {
            savedInstanceState = getArguments();
        } else if (savedInstanceState == null){
            savedInstanceState = null;
        }

        if (savedInstanceState != null) {
            // The Library is reloaded from the database by id instead of being kept in the bundle.
            // If neither bundle exists, library stays null.
            library = DaoUtils.load(Library.class, savedInstanceState.getLong("LIBRARY_ID"));
        }

        progressContainer = v.findViewById(R.id.progress_loader_container);
        // Both the loader and the empty view start hidden; LoadPrayersTask decides which to show.
        progressContainer.setVisibility(View.GONE);

        noAudioContainer = v.findViewById(R.id.no_audio_container);
        noAudioContainer.setVisibility(View.GONE);

        recyclerView = v.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new PrayerListAdapter(this, library, linearLayoutManager);
        // Single selection and the click handler are set up only when AppActivity reports the
        // prayer fragment as visible.
        if (AppActivity.getInstance().isPrayerFragmentVisible()) {
            adapter.setMode(SelectableAdapter.Mode.SINGLE);

            adapter.addListener(new FlexibleAdapter.OnItemClickListener() {
                @Override
                public boolean onItemClick(View view, int position) {

                    // Clicks on the first two positions are reported as unhandled. This matches
                    // onPostExecute, which treats a list of fewer than three items as empty. From
                    // index 2 on, the item is cast to PrayerItem.
                    if (position > 1) {
                        Prayer prayer = ((PrayerItem) adapter.getItem(position)).getPrayer();
                        // Reloads the prayer, zeroes its stored audio position and writes it back,
                        // so the clicked prayer is stored as starting from the beginning before it
                        // is selected.
                        prayer.refresh();
                        prayer.setAudioPosition(0.0);
                        prayer.update();

                        adapter.toggleSelection(position);
                    }
                    return position > 1;
                }
            });
        }
        recyclerView.addItemDecoration(new SectionDividerDecoration(getActivity()));
        recyclerView.setAdapter(adapter);
        // The offset computed by ToolbarScrollListener is applied as a translation to the title
        // view, but only when one is set.
        recyclerView.setOnScrollListener(new ToolbarScrollListener(getActivity()) {
            @Override
            public void onOffsetChanged(int slideOffset) {
                if (titleView != null) {
                    titleView.setTranslationY(slideOffset);
                }
            }
        });

        // Loads once now, and again each time DatabaseUpdater reports a finished update through
        // onUpdateFinished.
        onUpdateFinished();
        DatabaseUpdater.getInstance().addListener(this);
        AudioConnector.addListener(adapter);
        AudioConnector.addListener(this);
        PrayerDownloader.getInstance().addPrayerListener(adapter);
        PrayerDownloader.getInstance().addLibraryListener(adapter);

        // Until the fragment is ready, its view starts fully transparent, except on a tablet in
        // landscape where it stays visible.
        if (!isReady()) {
            if (!AppActivity.isTablet() || AppActivity.getOrientation() != Configuration.ORIENTATION_LANDSCAPE)
                v.setAlpha(0);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        DatabaseUpdater.getInstance().removeListener(this);
        AudioConnector.removeListener(adapter);
        AudioConnector.removeListener(this);
        PrayerDownloader.getInstance().removePrayerListener(adapter);
        PrayerDownloader.getInstance().removeLibraryListener(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Puts the title back in place so a scrolled offset is not left on it.
        if (titleView != null) {
            titleView.setTranslationY(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("PrayerFragment","onSaveInstanceState");
        // Without a created view there is no library yet; the arguments still hold LIBRARY_ID.
        if (library != null) {
            // The id is enough to rebuild the library, because onCreateView reloads it through
            // DaoUtils.
            outState.putLong("LIBRARY_ID", library.getId());
        }
    }

    @Override
    public void onUpdateFinished() {
        AudioConnector.runWhenConnected(new AudioConnector.PendingAction() {
            @Override
            public void run() {
                new LoadPrayersTask().execute();
            }
        });
    }

    @Override
    public String getListTitle() {
        // Returns null until onCreateView has loaded a library.
        if (library != null)
            return library.getTitle();
        return null;
    }

    /**
     * Finds the first PrayerItem whose prayer equals the given one, toggles selection at that
     * index and redraws that row. It does nothing before the first load or when the prayer is not
     * in the list.
     */
    public void scrollToPrayer(Prayer prayer) {
        if (prayers != null) {
            for (int i = 0; i < prayers.size(); i++) {
                if ((prayers.get(i) instanceof PrayerItem) && ((PrayerItem)prayers.get(i)).getPrayer().equals(prayer)) {
                    adapter.toggleSelection(i);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public class LoadPrayersTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {

            long startTime = System.currentTimeMillis();

            // Refreshes the library on the background thread so the item query sees its latest
            // stored state.
            library.refresh();

            prayers = LibraryRepository.getInstance().getLibraryItems(library);

            // keep the loader visible for at least this long
            long delay = Formatters.delayMillis;
            long elapsed = System.currentTimeMillis() - startTime;
            long waitTime = delay - elapsed;

            if (waitTime > 0) {
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            progressContainer.setVisibility(View.GONE);
            // With fewer than three items the list wraps its content and the empty view shows
            // below it. For example, two items give wrap_content and a visible noAudioContainer,
            // while three give match_parent and hide it.
            if (prayers.size() < 3) {
                recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                noAudioContainer.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                noAudioContainer.setVisibility(View.GONE);
            }

            if (adapter != null) {
                adapter.updateDataSet(prayers);

                // Replacing the data set loses the selection, so the prayer the service is playing
                // is selected again.
                scrollToPrayer(AudioConnector.getService().getCurrentPrayer());
            }
        }

        @Override
        protected void onPreExecute() {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds up vertical scroll distance and maps it to an offset between zero and the action bar
     * height, which it passes to onOffsetChanged on every scroll event.
     */
    public abstract class ToolbarScrollListener extends RecyclerView.OnScrollListener {
        /**
         * The action bar size from the theme, used as both the resting offset and the upper bound.
         */
        private int maxOffset;
        /**
         * Running sum of dy since the listener was created. Scrolling back up subtracts from it.
         */
        private int totalScrolled = 0;
        private int offset = 0;

        private Context context;

        public ToolbarScrollListener(Context context) {
            super();

            this.context = context;
            this.maxOffset = ThemeUtils.getThemeDimension(context,R.attr.actionBarSize);
        }

        /**
         * Converts dp to pixels by screen density and truncates; for example, 60 dp at density 2.0
         * gives 120 px.
         */
        private int dpToPx(Context context, float dpSize) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpSize * scale);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            totalScrolled += dy;

            updateOffset();

            onOffsetChanged(offset);
        }

        private void updateOffset() {
            // Example with maxOffset 112 and showLimit 120: totalScrolled 100 gives 112; 150 gives
            // 112 - 30 = 82; 300 gives 112 - 180 = -68, which is clamped to 0.
            int showLimit = dpToPx(context, 60);
            if (totalScrolled > showLimit) {
                offset = maxOffset - (totalScrolled - showLimit);
                if (offset > maxOffset) {
                    offset = maxOffset;
                }

                if (offset < 0) {
                    offset = 0;
                }
            } else {
                offset = maxOffset;
            }
        }

        public abstract void onOffsetChanged(int slideOffset);
    }

    @Override
    public void onStatusChanged(Prayer prayer, TaggedValue taggedValue) {
        // Only tag 7 reselects the prayer. In PlayerFragment the same tag also makes the player
        // re-read the current prayer.
        if (taggedValue.getTag() == 7) {
            scrollToPrayer(prayer);
        }
    }

    /**
     * The args are expected to hold LIBRARY_ID, which onCreateView reads to load the library.
     */
    public static LibraryPrayerListFragment newInstance(Bundle args) {
        LibraryPrayerListFragment fragment = new LibraryPrayerListFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
