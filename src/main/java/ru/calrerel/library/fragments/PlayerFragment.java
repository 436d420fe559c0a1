/*
 * Shows the player panel for the audio service's current prayer: titles, a seek bar with elapsed
 * and remaining time, transport buttons and download state. Buttons either call AudioService or
 * post MessageEvent codes on the EventBus for other components to handle. The prayer field is
 * filled by prayerChangedAction. That action and playStateAction are queued through
 * AudioConnector.runWhenConnected on resume and removed on pause. Status and download callbacks
 * then keep the views in step. The seeking flag stops updates from the service from moving the
 * seek bar while the user drags it.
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

public class PlayerFragment extends BaseFragment implements AudioService.PlaybackListener, PrayerDownloader.PrayerListener {

    private Prayer prayer;
    private TextView libraryTitle;
    private TextView prayerTitle;
    private SeekBar seekBar;
    private TextView timeLeft;
    private TextView timePassed;
    private ImageButton showTextButton;
    private ImageButton collapseButton;
    private ImageView prevButton;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView favoriteButton;
    private ImageView downloadButton;
    private ImageView downloadedIndicator;
    private ImageView downloadProgress;
    private CircleProgressDrawable downloadProgressDrawable;
    private ProgressBar indeterminateProgress;

    /**
     * True while the user drags the seek bar. It is set on touch start, cleared on touch stop, and
     * reset in onResume.
     */
    private boolean seeking;
    /**
     * Last known duration in seconds. It is kept so the remaining time can be computed while
     * dragging, when updateProgress does not touch the views.
     */
    private Double durationSeconds;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // Each kind of app gets its own layout; in the layout used outside the all-in-one app, the
        // favorite button is also hidden below.
        if (AppConfig.isAllInOneApp()) {
            root = inflater.inflate(R.layout.full_player, container, false);
        } else {
            root = inflater.inflate(R.layout.full_player_part, container, false);
        }
        // A freshly created panel starts fully transparent; a restored one keeps its visibility.
        if (savedInstanceState == null) {
            root.setAlpha(0);
        }

        final LinearLayout libraryForward = root.findViewById(R.id.llLibraryForward);

        RelativeLayout button = root.findViewById(R.id.library_forward_hit_box);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shake plays on every tap, even when no prayer is known yet.
                Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_anim);
                libraryForward.startAnimation(shake);
                // The prayer field stays null until prayerChangedAction has run after connection;
                // until then there is no library to go to.
                if (prayer != null) {
                    EventBus.getDefault().post(new MessageEvent(0, prayer.getLibrary()));
                }
            }
        });
        libraryTitle = root.findViewById(R.id.library_title);
        prayerTitle = root.findViewById(R.id.prayer_title);
        seekBar = root.findViewById(R.id.playing_seek_bar);
        // seekListener is a field initialised when the fragment is constructed, so it already
        // exists here.
        seekBar.setOnSeekBarChangeListener(seekListener);
        timeLeft = root.findViewById(R.id.time_left);
        timePassed = root.findViewById(R.id.time_passed);

        showTextButton = root.findViewById(R.id.show_text_btn);
        showTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prayer != null) {
                    EventBus.getDefault().post(new MessageEvent(8, prayer));
                }
            }
        });

        collapseButton = root.findViewById(R.id.collapse_player_btn);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 9 is posted with no payload and needs no prayer.
                EventBus.getDefault().post(new MessageEvent(9, null));
            }
        });

        prevButton = root.findViewById(R.id.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioService service = AudioConnector.getService();
                // Unlike play/pause, the previous and next buttons call the service straight away
                // instead of going through runWhenConnected.
                service.playPrevious();
            }
        });

        playPauseButton = root.findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deferred through runWhenConnected, so the toggle runs once the service is
                // available.
                AudioConnector.runWhenConnected(playPauseAction);
            }
        });

        nextButton = root.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioService service = AudioConnector.getService();
                service.playNext();
            }
        });
        favoriteButton = root.findViewById(R.id.favorite_action);
        // findViewById returns null when the inflated layout has no such view, hence the check.
        if (favoriteButton != null) {

            if (!AppConfig.isAllInOneApp()) {
                favoriteButton.setVisibility(View.GONE);
            }

            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioService service = AudioConnector.getService();
                    if (prayer != null) {
                        // Stores the service's current playback position against the prayer shown.
                        service.savePosition(prayer,service.getPosition());
                    }
                }
            });
        }

        downloadButton = root.findViewById(R.id.download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prayer != null) {
                    EventBus.getDefault().post(new MessageEvent(7, prayer));
                }
            }
        });

        downloadedIndicator = root.findViewById(R.id.indicator_downloaded);
        downloadedIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other prayer events, this one is posted even while prayer is still
                // null.
                EventBus.getDefault().post(new MessageEvent(4, prayer));
            }
        });

        downloadProgress = root.findViewById(R.id.download_progress);

        downloadProgressDrawable = new CircleProgressDrawable();
        // The ring is drawn in red over a background colour taken from the theme.
        downloadProgressDrawable.setProgressColor(Color.rgb(255, 0, 0));
        downloadProgressDrawable.setBackgroundColor(ThemeUtils.getThemeColor(getActivity(), R.attr.downloaderBackgroundColor));
        downloadProgress.setImageDrawable(downloadProgressDrawable);

        indeterminateProgress = root.findViewById(R.id.indeterminator);

        // These listeners live as long as the view. The pending actions follow onResume and
        // onPause instead.
        AudioConnector.addListener(this);
        PrayerDownloader.getInstance().addPrayerListener(this);
        return root;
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
        // Drops queued actions, so a connection that completes while paused does not update this
        // panel.
        AudioConnector.removePendingAction(prayerChangedAction);
        AudioConnector.removePendingAction(playStateAction);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears a drag flag that can be left set when the fragment paused mid-drag; otherwise
        // updateProgress would keep ignoring the service.
        seeking = false;

        // The prayer is loaded first, then the play/pause icon is set for the service state.
        AudioConnector.runWhenConnected(prayerChangedAction);
        AudioConnector.runWhenConnected(playStateAction);
    }

    @Override
    public void onPrayerFailed(Prayer prayer, int notificationId, String errorCode) {

    }

    @Override
    public void onPrayerDownloaded(Prayer prayer) {
        // Ignores events for other prayers, and all of them before the connection sets this.prayer.
        if (this.prayer != null && this.prayer.equals(prayer)) {
            // Reloads the prayer so the download flag and type reflect what the downloader just
            // stored.
            this.prayer.refresh();
            downloadProgress.setVisibility(View.GONE);
            // Type 1 shows the internal storage icon and type 2 the SD icon. Any other positive
            // type keeps the previous icon but still shows the indicator.
            if (this.prayer.getIsDownloaded() && this.prayer.getDownloadType() > 0) {
                switch (this.prayer.getDownloadType()) {
                    // The braces give this case's drawable its own scope, so case 2 can declare a
                    // variable of the same name.
                    case 1: {
                        Drawable drawable = ThemeUtils.getThemeDrawable(getActivity(), R.attr.internalIcon);
                        downloadedIndicator.setImageDrawable(drawable);
                    }
                    break;
                    case 2:
                        Drawable drawable = ThemeUtils.getThemeDrawable(getActivity(), R.attr.sdIcon);
                        downloadedIndicator.setImageDrawable(drawable);
                        break;
                }

                downloadedIndicator.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
            } else {
                // Not downloaded, or downloaded with type 0: the download button is offered again.
                downloadButton.setVisibility(View.VISIBLE);
                downloadedIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPrayerStarted(Prayer prayer) {
        // While a download runs, the progress ring replaces both the download button and the
        // indicator.
        if (this.prayer != null && this.prayer.equals(prayer)) {
            downloadProgress.setVisibility(View.VISIBLE);
            downloadedIndicator.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPrayerProgress(Prayer prayer, long downloaded, long total, int percentage) {
        // The views are switched to the progress state first, so a progress event alone is enough
        // to show the ring, for example when this fragment registered after the download began.
        onPrayerStarted(prayer);

        if (this.prayer != null && this.prayer.equals(prayer)) {
            // The percentage becomes the drawable level, and invalidate forces the ring to redraw.
            downloadProgressDrawable.setLevel(percentage);
            downloadProgress.invalidate();
        }
    }

    @Override
    public void onPrayerUpdated(Prayer prayer) {

    }

    @Override
    public void onStatusChanged(Prayer prayer, TaggedValue state) {
        // Compares by reference with the service's current prayer, so statuses for any other
        // object are ignored.
        if (prayer == AudioConnector.getService().getCurrentPrayer()) {

            // Each handled status first restores the play/pause button; only case 8 swaps it back
            // for the spinner.
            indeterminateProgress.setVisibility(View.GONE);
            playPauseButton.setVisibility(View.VISIBLE);
            // Case 2 falls through into case 3's break, so tags 2, 3 and 7 reach the position
            // update below. Tags 6, 9 and 12 only refresh the icon, 11 rechecks the download
            // state, and any other tag does nothing further.
            switch (state.getTag()) {
                case 2:
                    // A stop or an end: the icon follows the service, then the position is shown.
                    AudioConnector.runWhenConnected(playStateAction);
                case 3:
                    break;
                case 6:
                case 9:
                case 12:
                    AudioConnector.runWhenConnected(playStateAction);
                    return;
                case 7:
                    AudioConnector.runWhenConnected(prayerChangedAction);
                    break;
                case 8:
                    playPauseButton.setVisibility(View.GONE);
                    indeterminateProgress.setVisibility(View.VISIBLE);
                    return;
                case 11:
                    // Passes this.prayer, which onPrayerDownloaded only acts on once
                    // prayerChangedAction has set it.
                    onPrayerDownloaded(this.prayer);
                    return;
                default:
                    return;
            }
            // states 2, 3 and 7 carry the position and the duration
            PositionPair position = (PositionPair) state.getValue();
            updateProgress(position.getFirst(), position.getSecond());
        }
    }

    private void updateProgress(double position, double duration) {
        // The duration is stored even during a drag, so the drag text uses the newest value.
        durationSeconds = duration;
        if (!seeking) {
            // 125.9 s gives max 125900.
            seekBar.setMax((int) (duration * 1000));
            seekBar.setProgress((int) (position * 1000));
            // Fractions are truncated: duration 125.9 and position 30.2 give 95.7, shown as 95
            // seconds remaining and 30 passed.
            timeLeft.setText("-" + Formatters.formatMinutesSeconds((int) (duration - position)));
            timePassed.setText(Formatters.formatMinutesSeconds((int) position));
        }
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Text is only updated during a drag. Outside one, updateProgress has already set both
            // labels. For example, progress 45500 with durationSeconds 125.9 shows 45 passed and
            // 80 remaining.
            if (seeking) {
                // update time left
                timeLeft.setText("-" + Formatters.formatMinutesSeconds((int) (durationSeconds - ((float) (progress) / 1000.0f))));
                timePassed.setText(Formatters.formatMinutesSeconds((int) ((float) (progress) / 1000.0f)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            AudioService service = AudioConnector.getService();
            // Converts the milliseconds back to seconds (45500 becomes 45.5) before seeking. The
            // flag is cleared afterwards, so updates from the service resume.
            service.updatePosition(prayer, seekBar.getProgress() / 1000.0);
            seeking = false;
        }
    };

    private AudioConnector.PendingAction playPauseAction = new AudioConnector.PendingAction() {
        @Override
        public void run() {
            AudioService service = AudioConnector.getService();
            // Toggles by asking the service, not by the icon shown, so the button acts correctly
            // even if the icon is stale.
            if (service.isPlaying()) {
                service.stopPlayback();
            } else {
                service.play(service.getCurrentPrayer());
            }
        }
    };

    private AudioConnector.PendingAction prayerChangedAction = new AudioConnector.PendingAction() {
        @Override
        public void run() {
            AudioService service = AudioConnector.getService();

            // Takes the prayer from the service; the lines below assume it is not null.
            prayer = service.getCurrentPrayer();

            libraryTitle.setText(prayer.getLibrary().getTitle());
            prayerTitle.setText(prayer.getTitle());
            // Uses the stored duration until a status update brings the value from the service.
            durationSeconds = (double) prayer.getAudioDuration();

            // A prayer with no text gets a dimming multiply filter on the text button; the button
            // still posts its event when tapped.
            if (prayer.getTextSize() == 0) {
                showTextButton.setColorFilter(0x60FFFFFF, PorterDuff.Mode.MULTIPLY);
            } else {
                showTextButton.setColorFilter(null);
            }

            // Shows the prayer's saved position, so the bar is right before playback reports any
            // progress.
            updateProgress(prayer.getAudioPosition(), durationSeconds);

            // Shows the ring during a running download; otherwise it shows the download button or
            // the downloaded indicator.
            if (PrayerDownloader.getInstance().isPrayerDownloading(prayer)) {
                onPrayerStarted(prayer);
            } else {
                onPrayerDownloaded(prayer);
            }
        }
    };

    private AudioConnector.PendingAction playStateAction = new AudioConnector.PendingAction() {
        @Override
        public void run() {
            AudioService service = AudioConnector.getService();
            // The icon shows the action a tap would take: pause while playing, play otherwise.
            if (service.isPlaying()) {
                playPauseButton.setImageDrawable(ThemeUtils.getThemeDrawable(AppActivity.getInstance(), R.attr.playerPause));
            } else {
                playPauseButton.setImageDrawable(ThemeUtils.getThemeDrawable(AppActivity.getInstance(), R.attr.playerPlay));
            }
        }
    };
}
