/*
 * Shows a compact player bar for the prayer the audio service currently holds: titles, play/pause,
 * previous and next buttons, and on tablets a seek bar with elapsed and remaining time, plus
 * download, downloaded-indicator, favorite and show-text controls. It listens to playback status
 * through AudioConnector and to download progress through PrayerDownloader, registering in
 * onCreateView and unregistering in onDestroyView. The current prayer is cached in the prayer
 * field by prayerChangeListener, which runs once the service connection is ready on resume and
 * again on status tag 7. The download callbacks and several button handlers act on that cached
 * prayer. Taps either call the service directly or post numbered MessageEvents on the default
 * EventBus.
 */
package ru.calrerel.library.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.PositionPair;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.drawable.CircleProgressDrawable;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.utils.AppConfig;
import ru.calrerel.library.utils.ThemeUtils;

public class MiniPlayerFragment extends BaseFragment implements AudioService.PlaybackListener, PrayerDownloader.PrayerListener {

    private ProgressBar progressIndicator;
    private ImageView playPauseButton;
    private TextView prayerTitle, libraryTitle;
    private View.OnClickListener clickListener;
    private SeekBar seekBar;
    private TextView timePassed, timeLeft;
    /**
     * Track length in seconds. prayerChangeListener sets it from the prayer and position updates
     * overwrite it; the seek bar listener reads it to compute the remaining time while the user
     * drags.
     */
    private Double durationSeconds;
    /**
     * True while the user drags the seek bar. updateProgress then leaves the bar and the time
     * texts alone, so playback updates do not move the thumb under the finger.
     */
    private boolean seeking;

    /**
     * The prayer the service reports as current. It stays null until prayerChangeListener first
     * runs, which is why the download callbacks check it before touching any views.
     */
    private Prayer prayer;

    private ImageView downloadButton;
    private RelativeLayout downloadContainer;
    private ImageView downloadProgress;
    private ImageView downloadedIndicator;
    /**
     * Circular progress shown inside downloadProgress. It is kept in a field so each progress
     * callback can set its level.
     */
    private CircleProgressDrawable downloadDrawable;
    private ImageView favoriteButton;

    private ImageButton showTextButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.mini_player, container, false);

        // Taps anywhere on the bar go to whatever handler setClickListener installed. The field is
        // read on every click, so the handler can be set or replaced later; with none set, taps
        // are ignored.
        LinearLayout control = view.findViewById(R.id.mini_player_root);
        control.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onClick(v);
                        }
                    }
                }
        );

        prayerTitle = view.findViewById(R.id.prayer_title);
        libraryTitle = view.findViewById(R.id.library_title);
        if (libraryTitle != null)
            libraryTitle.setSelected(true); // to make it marquee
        // Views that are checked for null here are optional in the inflated layout. Views used
        // without a check, such as play_pause, favorite_action and download_container, must exist
        // in it.
        ImageView btn = view.findViewById(R.id.play_prev);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calls the service at once instead of queueing through runWhenConnected as
                    // play/pause does, so it does not wait for the connection.
                    AudioService s = AudioConnector.getService();
                    s.playPrevious();
                }
            });
        }

        btn = view.findViewById(R.id.play_next);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioService s = AudioConnector.getService();
                    s.playNext();
                }
            });
        }

        seekBar = view.findViewById(R.id.playing_seek_bar);
        if (seekBar != null)
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        timeLeft = view.findViewById(R.id.time_left);
        timePassed = view.findViewById(R.id.time_passed);
        playPauseButton = view.findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queued rather than run directly, so the toggle waits until the service
                // connection is available.
                AudioConnector.runWhenConnected(playPauseListener);
            }
        });

        showTextButton = view.findViewById(R.id.show_text_btn);
        if (showTextButton != null) {
            showTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posts event code 8 with the cached prayer; EventBus subscribers decide what
                    // happens.
                    EventBus.getDefault().post(new MessageEvent(8, prayer));
                }
            });
        }

        RelativeLayout libraryListForward = view.findViewById(R.id.library_forward_hit_box);
        final LinearLayout forwardBox = view.findViewById(R.id.llLibraryForward);
        if (libraryListForward != null) {
            libraryListForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shakes the forward box as feedback, then posts code 0 with the prayer's
                    // library. This requires prayerChangeListener to have set prayer first, or
                    // getLibrary is called on null.
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_anim);
                    forwardBox.startAnimation(anim);

                    EventBus.getDefault().post(new MessageEvent(0, prayer.getLibrary()));
                }
            });
        }

        downloadButton = view.findViewById(R.id.download);
        if (downloadButton != null) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new MessageEvent(7, prayer));
                }
            });
        }

        favoriteButton = view.findViewById(R.id.favorite_action);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioService s = AudioConnector.getService();
                // Stores the service's current playback position against the cached prayer.
                s.savePosition(prayer, s.getPosition());
            }
        });

        downloadContainer = view.findViewById(R.id.download_container);
        // All-in-one builds on phones show the favorite button in place of the download controls.
        // Tablets and other builds show the download controls; non-all-in-one builds also hide
        // favorite, while on an all-in-one tablet favorite keeps the visibility the layout gives
        // it.
        if (AppConfig.isAllInOneApp() && !AppActivity.isTablet()) {
            downloadContainer.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.VISIBLE);
        } else {
            downloadContainer.setVisibility(View.VISIBLE);
            if (!AppConfig.isAllInOneApp()) {
                favoriteButton.setVisibility(View.GONE);
            }
        }

        downloadButton = view.findViewById(R.id.download);
        if (downloadButton != null) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new MessageEvent(7, prayer));
                }
            });
        }

        downloadProgress = view.findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            // Red progress is drawn over a background color taken from the theme attribute.
            downloadDrawable = new CircleProgressDrawable();
            downloadDrawable.setProgressColor(Color.rgb(255, 0, 0));
            downloadDrawable.setBackgroundColor(ThemeUtils.getThemeColor(getActivity(), R.attr.downloaderBackgroundColor));
            downloadProgress.setImageDrawable(downloadDrawable);
        }

        downloadedIndicator = view.findViewById(R.id.indicator_downloaded);
        if (downloadedIndicator != null) {
            downloadedIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the downloaded indicator posts code 4 with the cached prayer.
                    EventBus.getDefault().post(new MessageEvent(4, prayer));
                }
            });
        }

        btn = view.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioService s = AudioConnector.getService();
                    s.playPrevious();
                }
            });
        }

        btn = view.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioService s = AudioConnector.getService();
                    s.playNext();
                }
            });
        }

        progressIndicator = view.findViewById(R.id.indeterminator);

        // Pairs with the removals in onDestroyView, so playback and download callbacks reach this
        // fragment only while its views exist.
        AudioConnector.addListener(this);

        PrayerDownloader.getInstance().addPrayerListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AudioConnector.removeListener(this);
        PrayerDownloader.getInstance().removePrayerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Actions still waiting for the connection are dropped when the fragment pauses, so they
        // do not update views off screen. onResume queues them again.
        AudioConnector.removePendingAction(prayerChangeListener);
        AudioConnector.removePendingAction(playIconListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a drag that ended without onStopTrackingTouch; otherwise updateProgress would
        // stay frozen.
        seeking = false;

        // Refreshes the cached prayer, titles and play icon once the service is connected.
        AudioConnector.runWhenConnected(prayerChangeListener);
        AudioConnector.runWhenConnected(playIconListener);
    }

    @Override
    public void onPrayerDownloaded(Prayer prayer) {
        // Callbacks arrive for every prayer; only the one shown here, once the connection has set
        // it, updates the views.
        if (this.prayer != null && this.prayer.equals(prayer)) {
            // Refreshed before its download flags are read below.
            this.prayer.refresh();

            downloadProgress.setVisibility(View.GONE);

            // Type 1 picks the theme's internal icon and type 2 the SD icon. Any other positive
            // type leaves the indicator's current image but still shows it. Type 0, or a prayer
            // not downloaded, brings back the download button.
            if (this.prayer.getIsDownloaded() && this.prayer.getDownloadType() > 0) {
                switch (this.prayer.getDownloadType()) {

                    case 1:
                        Drawable internal = ThemeUtils.getThemeDrawable(getActivity(), R.attr.internalIcon);

                        downloadedIndicator.setImageDrawable(internal);
                        break;

                    case 2:
                        Drawable sd = ThemeUtils.getThemeDrawable(getActivity(), R.attr.sdIcon);

                        downloadedIndicator.setImageDrawable(sd);
                        break;
                }

                downloadedIndicator.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                downloadedIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPrayerStarted(Prayer prayer) {
        // Puts the controls into the in-progress state, where only the circular progress is
        // visible.
        if (this.prayer != null && this.prayer.equals(prayer)) {
            downloadProgress.setVisibility(View.VISIBLE);
            downloadedIndicator.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPrayerProgress(Prayer prayer, long downloaded, long size, int progress) {
        // Reapplies the started state on every progress call, so the progress view is visible even
        // when no start callback came for this prayer.
        onPrayerStarted(prayer);

        if (this.prayer != null && this.prayer.equals(prayer)) {
            // The downloader's progress value is used as the drawable level without scaling.
            // invalidate makes the ImageView redraw with the new level.
            downloadDrawable.setLevel(progress);
            downloadProgress.invalidate();
        }
    }

    @Override
    public void onPrayerFailed(Prayer prayer, int errorId, String errorDescription) {

    }

    @Override
    public void onPrayerUpdated(Prayer prayer) {

    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Keeps the duration even during a drag but moves the bar and the texts only when not seeking;
     * the seek bar works in milliseconds. Example: seconds 30.5 and duration 90.7 give progress
     * 30500, passed (int)30.5 = 30 s and left (int)60.2 = 60 s.
     */
    private void updateProgress(double seconds, double duration) {
        durationSeconds = duration;

        if (!seeking) {
            // 90.7 s gives 90700.
            seekBar.setMax((int) (duration * 1000));
            seekBar.setProgress((int) (seconds * 1000));

            timeLeft.setText("-" + Formatters.formatMinutesSeconds((int) (duration - seconds)));
            timePassed.setText(Formatters.formatMinutesSeconds((int) seconds));
        }
    }

    /**
     * Stops playback if the service is playing, otherwise plays the service's current prayer. The
     * icon is not changed here; status callbacks update it through playIconListener.
     */
    private AudioConnector.PendingAction playPauseListener = new AudioConnector.PendingAction() {
        @Override
        public void run() {
            AudioService s = AudioConnector.getService();
            if (s.isPlaying()) {
                s.stopPlayback();
            } else {
                s.play(s.getCurrentPrayer());
            }
        }
    };

    @Override
    public void onStatusChanged(Prayer prayer, TaggedValue taggedValue) {
        // Each status first restores the normal play/pause button; only tag 8 swaps it for the
        // indeterminate spinner.
        progressIndicator.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.VISIBLE);

        switch (taggedValue.getTag()) {
            case 2:
                // A stop or an end: the icon follows the service, then the position is shown.
                AudioConnector.runWhenConnected(playIconListener);
            // Tag 2 falls through to here. The value is read as a PositionPair of position and
            // duration in seconds, but only on tablets.
            case 3:
                if (AppActivity.isTablet()) {
                    PositionPair pp = (PositionPair) taggedValue.getValue();
                    updateProgress(pp.getFirst(), pp.getSecond());
                }
                break;

            case 8:
                progressIndicator.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.GONE);
                break;

            case 6:
            case 9:
            case 12:
                AudioConnector.runWhenConnected(playIconListener);
                break;

            case 7:
                AudioConnector.runWhenConnected(prayerChangeListener);
                break;

            case 10:
            case 11:
                // Both tags re-run the download view update for the cached prayer, which does
                // nothing while no prayer is cached.
                onPrayerDownloaded(this.prayer);
                break;
        }
    }

    /**
     * While dragging, only the time texts follow the thumb. The service gets the new position
     * once, when the drag ends.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seeking) {
                // Progress is in milliseconds. For example, 45250 gives 45.25 s, shown as 45 s
                // passed and, with a 90.7 s track, (int)45.45 = 45 s left.
                double seconds = progress / 1000.0f;
                timeLeft.setText("-" + Formatters.formatMinutesSeconds((int) (durationSeconds - seconds)));
                timePassed.setText(Formatters.formatMinutesSeconds((int) seconds));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            AudioService s = AudioConnector.getService();
            // Converts the thumb position back to seconds and stores it for the cached prayer
            // before clearing seeking, so the next position update can redraw the bar.
            s.updatePosition(prayer, seekBar.getProgress() / 1000.0);
            seeking = false;
        }
    };

    private AudioConnector.PendingAction playIconListener = new AudioConnector.PendingAction() {
        @Override
        public void run() {
            // The icon follows the service's actual playing state rather than the status tag that
            // triggered the refresh.
            AudioService s = AudioConnector.getService();
            if (s.isPlaying()) {
                playPauseButton.setImageResource(R.mipmap.mini_player_pause);
            } else {
                playPauseButton.setImageResource(R.mipmap.mini_player_play);
            }
        }
    };

    private AudioConnector.PendingAction prayerChangeListener = new AudioConnector.PendingAction() {
        @Override
        public void run() {
            AudioService s = AudioConnector.getService();
            // Caches the current prayer; every step below assumes the service has one.
            prayer = s.getCurrentPrayer();

            if (libraryTitle != null)
                libraryTitle.setText(prayer.getLibrary().getTitle());

            prayerTitle.setText(prayer.getTitle());
            // Sets the duration here as well, so the seek bar listener has a value before any
            // position update arrives.
            durationSeconds = 1.0 * prayer.getAudioDuration();

            if (showTextButton != null) {
                // A prayer with text size 0 gets a multiply color filter on the show-text button,
                // and any other prayer has the filter removed. The removal matters because the
                // same button is reused when the prayer changes.
                if (prayer.getTextSize() == 0) {
                    showTextButton.setColorFilter(0x60FFFFFF, PorterDuff.Mode.MULTIPLY);
                } else {
                    showTextButton.setColorFilter(null);
                }
            }

            // Download state is refreshed only in the cases where onCreateView shows the download
            // controls, that is on tablets or in non-all-in-one builds. An active download shows
            // progress; otherwise onPrayerDownloaded picks the indicator or the button from the
            // saved state.
            if (AppActivity.isTablet() || !AppConfig.isAllInOneApp()) {
                if (AppActivity.isTablet()) {
                    updateProgress(prayer.getAudioPosition(), durationSeconds);
                }
                if (PrayerDownloader.getInstance().isPrayerDownloading(prayer)) {
                    onPrayerStarted(prayer);
                } else {
                    onPrayerDownloaded(prayer);
                }
            }
        }
    };

}
