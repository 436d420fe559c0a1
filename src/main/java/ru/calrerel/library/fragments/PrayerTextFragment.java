/*
 * Shows one prayer's text in a web view through PrayerTextWrapper, switching between a loader, the
 * text and an error view as loading and searching finish. The prayer id, search infos and start
 * word come from saved state or, failing that, from the fragment arguments; loadPrayer then looks
 * the prayer up, asks the audio service to prepare its track and hands the prayer to the wrapper,
 * whose listener callbacks later reveal the text. Bus messages and audio status callbacks are
 * registered in onCreateView and dropped in onDestroyView. Between those two points they drive the
 * highlighting, font size, reloads, selection actions and the keep-screen-on flag.
 */
package ru.calrerel.library.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.PositionPair;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.utils.GlobalSearchResultInfo;
import ru.calrerel.library.utils.LocalSearchResultInfo;
import ru.calrerel.library.widgets.CalrerelWebView;
import ru.calrerel.library.wrappers.AppPreferences;
import ru.calrerel.library.wrappers.PrayerTextWrapper;

public class PrayerTextFragment extends BaseFragment implements AudioService.PlaybackListener {

    private CalrerelWebView webView;
    /**
     * Id last passed to loadPrayer or read from state; null until then, which onSaveInstanceState
     * checks before falling back to the arguments.
     */
    private Long prayerId;
    /**
     * The loaded prayer, or null before any load and after a failed lookup; onStatusChanged and
     * getTitleText test for that.
     */
    private Prayer prayer;
    private LocalSearchResultInfo localSearchResult;
    private GlobalSearchResultInfo globalSearchResult;
    private PrayerTextWrapper textWrapper;
    private RelativeLayout progressContainer;
    private LinearLayout errorContainer;
    /**
     * Word index read from state, selected once the text has loaded; -1 when the bundle holds no
     * such key.
     */
    private Integer playFromWordIndex;
    /**
     * Whether playback progress moves the word selection; it starts from the preference and then
     * follows bus messages.
     */
    private boolean selectionActive;

    /**
     * Enabling the options menu here makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    public PrayerTextFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_prayer_text, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prayer_text, container, false);

        webView = rootView.findViewById(R.id.prayer_web_view);
        progressContainer = rootView.findViewById(R.id.progress_loader_container);
        // Both the loader and the error view start hidden; loadPrayer shows the loader, and the
        // listener callbacks below decide what replaces it.
        progressContainer.setVisibility(View.GONE);
        errorContainer = rootView.findViewById(R.id.error_message_container);
        errorContainer.setVisibility(View.GONE);

        textWrapper = new PrayerTextWrapper(getActivity(), webView);
        textWrapper.addPrayerTextListener(new PrayerTextWrapper.PrayerTextListener() {
            @Override
            public void onPrayerLoadFailed(Prayer p) {
                progressContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPrayerLoaded(Prayer p) {
                // With a global search pending, the loader stays visible until onSearchResults
                // hides it; otherwise the text is shown right away.
                if (globalSearchResult != null) {
                    textWrapper.globalSearch(globalSearchResult);
                } else {
                    progressContainer.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }

                // This runs in both branches above, so the stored start word is selected whether
                // or not a global search is pending.
                if (playFromWordIndex != -1) {
                    textWrapper.setCurrentSelectWord(playFromWordIndex);
                }
            }

            @Override
            public void onSearchResults(List<PrayerTextWrapper.SearchDataItem> searchDataItems) {
                // Posts the match count; loadPrayer posts 0 before each load, so a count from an
                // earlier prayer never lingers.
                EventBus.getDefault().post(new MessageEvent(24, searchDataItems.size()));
                progressContainer.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        selectionActive = AppPreferences.isPrayerTextHighlighting();

        // Saved state wins over the arguments; the arguments passed to newInstance are used only
        // on first creation.
        if (savedInstanceState == null && getArguments() != null) {
            savedInstanceState = getArguments();
        } else if (savedInstanceState == null) {
            savedInstanceState = null;
        }

        if (savedInstanceState != null) {
            // getLong yields 0 when the key is absent, so a bundle without an id still calls
            // loadPrayer, with id 0.
            prayerId = savedInstanceState.getLong("PRAYER_ID");
            localSearchResult = savedInstanceState.getParcelable("LOCAL_SEARCH_RESULT_INFO");
            playFromWordIndex = savedInstanceState.getInt("PLAY_FROM_WORD_INDEX", -1);
            globalSearchResult = savedInstanceState.getParcelable("GLOBAL_SEARCH_RESULT_INFO");

            // loadPrayer uses the views and textWrapper assigned above, so it must come after
            // them.
            loadPrayer(prayerId);
        }

        // Both registrations are undone in onDestroyView, keeping callbacks away from a view that
        // no longer exists.
        AudioConnector.addListener(this);

        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AudioConnector.removeListener(this);

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        Log.d("PrayerTextFragment", "MessageEvent: " + messageEvent.type);
        switch (messageEvent.type) {
            case 10:
                // The selection is cleared only on a change from on to off; the message value must
                // be a Boolean or the cast throws.
                if (selectionActive && !((Boolean) messageEvent.value)) {
                    textWrapper.clearSelection();
                }
                selectionActive = (Boolean) messageEvent.value;
                break;
            case 22:
                if (textWrapper != null) {
                    textWrapper.updateFontSize();
                }
                break;
            case 23:
                if (textWrapper != null) {
                    // Reloads the prayer object already held, without a new database lookup.
                    textWrapper.load(prayer);
                }
                break;
            case 44:
                // The three action-mode messages each forward the ActionMode carried in the
                // message value to the matching web view action.
                webView.playFromPosition((ActionMode) messageEvent.value);
                break;
            case 45:
                webView.copySelection((ActionMode) messageEvent.value);
                break;
            case 46:
                webView.shareFromPosition((ActionMode) messageEvent.value);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_font_settings) {
            // Font settings are not handled here; a bus message is posted for another receiver.
            EventBus.getDefault().post(new MessageEvent(15, 0));
        }

        if (id == R.id.menu_full_screen) {
            // The item's checked state tracks full screen: unchecked posts 47 and shows the
            // collapse icon, then the flip below marks it checked; TabletPrayerFragment hides its
            // list pane on 47 and shows it again on 48.
            if (!item.isChecked()) {
                EventBus.getDefault().post(new MessageEvent(47, null));
                item.setIcon(R.mipmap.text_collapse);
            } else {
                EventBus.getDefault().post(new MessageEvent(48, null));
                item.setIcon(R.mipmap.text_full_screen);
            }

            item.setChecked(!item.isChecked());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the flag on pause keeps the window from holding the screen on after this
        // fragment is left.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Without this fallback a fragment that never created its view would save no id.
        if (prayerId != null) {
            outState.putLong("PRAYER_ID", prayerId);
        } else if (getArguments() != null) {
            // Restored on the back stack, it has no view nor prayer yet; its arguments name one.
            outState.putLong("PRAYER_ID", getArguments().getLong("PRAYER_ID"));
        }
    }

    @Override
    public void onStatusChanged(Prayer item, TaggedValue status) {
        // Status updates are ignored until a prayer is loaded, because the branches below read
        // prayer and textWrapper.
        if (prayer == null) {
            return;
        }

        switch (status.getTag()) {
            case 3:
                PositionPair positions = (PositionPair) status.getValue();

                // Only updates for the shown prayer move the selection, and only while
                // selectionActive; the first position is scaled by 1000 and truncated, so 12.3456
                // becomes 12345.
                if (item.getId().equals(prayer.getId()) && selectionActive) {
                    textWrapper.selectWordFromTime((int) (positions.getFirst() * 1000.0));
                }

                // держать экран включенным, пока играет аудио
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 8:
            case 12:
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 7:
                // Loads the prayer named in the update, which replaces the shown one even when
                // their ids differ.
                loadPrayer(item.getId());
                break;
            case 2:
            case 6:
            case 9:
                // These tags release the keep-screen-on flag set by tags 3, 8 and 12.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }

    @Override
    public String getTitleText() {
        return prayer != null ? prayer.getTitle() : null;
    }

    /**
     * The bundle is read in onCreateView when there is no saved state.
     */
    public static PrayerTextFragment newInstance(Bundle args) {
        PrayerTextFragment fragment = new PrayerTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing before the view is built; the info given here is not stored, so only the
     * localSearchResult field is reapplied by later loads.
     */
    public void applyLocalSearch(LocalSearchResultInfo localSearchResult) {
        if (textWrapper != null) {
            textWrapper.search(localSearchResult.getText(), localSearchResult.getStartPosition(), localSearchResult.getEndPosition());
        }
    }

    public void applyGlobalSearch(GlobalSearchResultInfo globalSearchResult) {
        if (textWrapper != null) {
            textWrapper.globalSearch(globalSearchResult);
        }
    }

    /**
     * Resets the error view and match count and shows the loader before loading; a failed lookup
     * shows the error view.
     */
    public void loadPrayer(Long prayerId) {
        errorContainer.setVisibility(View.GONE);
        EventBus.getDefault().post(new MessageEvent(24, 0));

        this.prayerId = prayerId;

        progressContainer.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);

        // The lookup runs synchronously on the calling thread; a null result takes the error path
        // below.
        prayer = DaoUtils.load(Prayer.class, prayerId);

        if (prayer == null) {
            progressContainer.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            return;
        }

        // The track is prepared only after the audio service connects, and only when PayManager
        // reports the prayer's library as unlocked.
        AudioConnector.runWhenConnected(() -> {
            if (PayManager.getInstance().isUnlocked(prayer.getLibrary())) {
                AudioConnector.getService().prepareTrack(prayer);
            }
        });

        // The wrapper reports success or failure through the listener set in onCreateView, which
        // then hides the loader.
        textWrapper.load(prayer);

        // The title message is shown everywhere except on a tablet in landscape.
        if (AppActivity.isTablet() && AppActivity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            // nothing
        } else {
            showMessage(prayer.getTitle());
        }

        // A local search read from state is applied again on every load.
        if (localSearchResult != null) {
            applyLocalSearch(localSearchResult);
        }
    }

}
