/*
 * Runs prayer audio playback inside an Android service that clients bind to through LocalBinder.
 * Play, seek and skip requests meet in playFromPosition, which either re-seeks the stream already
 * open in the shared BassMediaPlayer or starts a new AudioLoadThread (decrypting a downloaded file
 * or streaming) together with a CoverArtLoadThread. Both threads post their results back to the
 * main thread through Handlers. A per-prayer TaggedValue kept in statusStore drives isPlaying,
 * pause and the notification's middle button, and listeners receive changes through
 * dispatchStatus, notifyListeners and a 100 ms progress timer. The media session and foreground
 * notification mirror that state, and their buttons come back in through onStartCommand and
 * MediaSessionCallback.
 */
package ru.calrerel.library.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.Track;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.events.FileManager;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.network.RestClient;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.repository.DatabaseUpdater;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.AppConfig;
import ru.calrerel.library.wrappers.AppPreferences;

/**
 * Also receives database-update callbacks in onUpdateFinished, and end-of-stream callbacks in
 * onComplete once the loader sets this service as the player's completion listener just before it
 * calls play().
 */
public class AudioService extends Service implements DatabaseUpdater.UpdateListener, BassMediaPlayer.CompletionListener {
    /**
     * Returned from every onBind; bound clients cast it to LocalBinder to reach this instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Per-prayer TaggedValue state; when a prayer has no entry, getPlaybackStatus computes one
     * from its size, price and saved position.
     */
    private PrayerStateStore statusStore;
    private RestClient restClient;
    /**
     * Read and changed on the main thread; both dispatch loops skip null entries.
     */
    private List<PlaybackListener> listeners;
    private AudioManager audioManager;

    /**
     * stopThreads and the seek path clear this reference before interrupting, and the loader's
     * posted callbacks check their own interrupt flag, so a replaced loader does not start
     * playback.
     */
    private Thread audioThread;
    private CoverArtLoadThread coverThread;
    private Timer progressTimer;
    private BassMediaPlayer mediaPlayer;
    /**
     * The last cover given to showNotificationWithCover; calls that pass null keep it, so the
     * notification keeps its artwork.
     */
    private Bitmap coverBitmap = null;
    /**
     * Set on every playFromPosition; it stays null when playback comes through play, playNext,
     * playPrevious or playAtPosition.
     */
    private Track currentTrack;
    /**
     * Library whose cover was last applied; -1 matches no library, so the first cover to arrive is
     * always applied by updateCover.
     */
    private Long libraryId = -1L;
    private MediaSessionCompat mediaSession;
    /**
     * Controls of this service's own session, so media keys handled in MediaSessionCallback loop
     * back into its onPlay, onPause and skip callbacks.
     */
    private MediaControllerCompat.TransportControls transportControls;
    /**
     * Source of the current, next and previous prayer; getCurrentPrayer reads straight from it, so
     * the two always agree.
     */
    private AudioQueue playlist;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Methods for Binder Base.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can obtain the service instance after
         * binding.
         */
        AudioService getService() {
            return AudioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(AudioService.class.getSimpleName(), "onBind audio service");
        return binder;
    }

    /**
     * Lifecycle methods
     */
    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so the first progress tick, which is posted there,
        // runs only after this method returns and the listener list exists.
        Log.d(AudioService.class.getSimpleName(), "Start audio service");
        restClient = new RestClient();
        initMediaSession();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        listeners = new ArrayList<>();
        NotificationManagerCompat.from(this);
        // Registration makes onUpdateFinished run after database updates; onDestroy removes it
        // again.
        DatabaseUpdater.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        Log.d(AudioService.class.getSimpleName(), "Audio service destroy");
        // Undoes onCreate: audio focus, loader threads, the 100 ms timer, the media session and
        // the updater registration.
        audioManager.abandonAudioFocus(audioFocusListener);
        stopThreads();
        progressTimer.cancel();
        mediaSession.release();
        DatabaseUpdater.getInstance().removeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // Media-button intents are handed to the session, which routes them to
        // MediaSessionCallback; any other intent is then matched by its action below.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        // START_STICKY lets the system restart the service with a null intent, hence the null
        // checks before reading the action.
        if (intent != null && intent.getAction() != null) {
            // These actions come from the three notification buttons built in
            // showNotificationWithCover.
            if ("com.truiton.foregroundservice.action.prev".equals(intent.getAction())) {
                playPrevious();
            } else if ("com.truiton.foregroundservice.action.next".equals(intent.getAction())) {
                playNext();
            } else if ("com.truiton.foregroundservice.action.pause".equals(intent.getAction())) {
                // Drops focus but keeps the notification; pause then rebuilds it, and its middle
                // button now offers play.
                pause(true, false);
            } else if ("com.truiton.foregroundservice.action.play".equals(intent.getAction())) {
                // play rereads the prayer from the database, so playback resumes at the position
                // pause saved.
                play(getCurrentPrayer());
            }
        }

        return START_STICKY;
    }

    /**
     * Transient losses, with or without ducking, pause while keeping focus and the notification,
     * so a later AUDIOFOCUS_GAIN resumes the current prayer through play. A permanent loss goes
     * through stopPlayback, which abandons focus and removes the notification.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                pause(false, true);
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                play(getCurrentPrayer());
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                stopPlayback();
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pause(false, true);
            }
        }

    };

    /**
     * Called from onCreate. The queue, player and state store must exist before the session,
     * because the metadata below already reads the queue's current prayer. It also starts the
     * progress timer that onDestroy cancels.
     */
    public void initMediaSession() {
        playlist = new AudioQueue(this);
        mediaPlayer = new BassMediaPlayer(this);
        statusStore = new PrayerStateStore();
        new ComponentName(getPackageName(), AudioMediaControlReceiver.class.getName());
        PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession = new MediaSessionCompat(this, "PlayerService");
        // The flags let the session receive media buttons and transport controls;
        // MediaSessionCallback turns them into play, stopPlayback and skip calls.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setActive(true);
        transportControls = mediaSession.getController().getTransportControls();

        // Before anything plays, the session reports paused and advertises all four actions; later
        // updates narrow the skip actions to the neighbours that exist.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        0)
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .build()
        );

        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Test Artist")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Test Album")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Test Track Name")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .build());

        // Replaces the metadata set just above. The current prayer, its library and its rubric are
        // dereferenced here, so the queue must already hold a current prayer when the service is
        // created.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getCurrentPrayer().getLibrary().getRubric().getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getCurrentPrayer().getLibrary().getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentPrayer().getTitle())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)
                .build());

        // Publishes the playing position to listeners every 100 ms
        progressTimer = new Timer();
        progressTimer.schedule(new ProgressTimerTask(), 0L, 100L);
    }

    /**
     * Binder methods
     */
    public void updateCover(Bitmap bitmap) {
        // Runs on the main thread when a cover download finishes. The notification is rebuilt only
        // when the current prayer's library differs from the recorded one. For example, if
        // libraryId is 5 and the new prayer is also from library 5, the bitmap is dropped and the
        // cover already shown stays.
        if (!libraryId.equals(getCurrentPrayer().getLibraryId())) {
            showNotificationWithCover(getCurrentPrayer().getTitle(), getCurrentPrayer().getLibrary().getTitle(), bitmap);
            libraryId = getCurrentPrayer().getLibraryId();
        }
    }

    /**
     * Reloads the prayer by id, so the start position is the one last saved to the database rather
     * than the caller's possibly stale copy.
     */
    public void playTrack(Prayer prayer, Track track) {
        Log.i("AudioService", "Trying play audio from position for prayer " + prayer.getTitle());
        Prayer freshPrayer = LibraryRepository.getInstance().getPrayerById(prayer.getId());
        playFromPosition(freshPrayer, freshPrayer.getAudioPosition(), track);
    }

    /**
     * Used for explicit positions: next and previous start at 0, and updatePosition re-seeks; no
     * track is recorded.
     */
    public void playAtPosition(Prayer prayer, double position) {
        playFromPosition(prayer, position, null);
    }

    /**
     * If the prayer resolves to tag 1, it stops right away. If the prayer is the queue's current
     * one and is playing or holds tag 9, it only re-seeks the open stream. Otherwise it saves the
     * outgoing prayer's position, resets the player, switches the queue and starts fresh cover and
     * audio loaders.
     */
    public void playFromPosition(Prayer prayer, double position, Track track) {
        Log.i("AudioService", "Trying play audio from position " + position + " for prayer " + prayer.getTitle());
        currentTrack = track;
        // Both the outgoing and the incoming prayer get tag 13 first, so listeners hear of the
        // request even when it is refused below.
        dispatchStatus(getCurrentPrayer(), new TaggedValue(13, null));
        dispatchStatus(prayer, new TaggedValue(13, null));
        prayer.refresh();

        // getPlaybackStatus yields tag 1 for a paid prayer whose library PayManager does not
        // report unlocked, unless a stored state overrides it. Nothing is stopped; the EventBus
        // message carries the library id.
        if (getPlaybackStatus(prayer).getTag() == 1) {
            EventBus.getDefault().post(new MessageEvent(21, prayer.getLibraryId()));
            dispatchStatus(prayer, new TaggedValue(1, null));
            return;
        }
        // For the queue's current prayer, seeking in place is chosen when the player runs or a
        // pause left tag 9, as happens when resuming after a transient focus loss.
        if (playlist.getCurrentPrayer().getId().equals(prayer.getId())) {
            TaggedValue state = statusStore.getState(prayer);
            if (mediaPlayer.isPlaying() || (state != null && state.getTag() == 9)) {
                Log.i("AudioService", "Audio already playing, just seek position to " + position);
                // The old loader is detached before it is interrupted, so its posted seek and
                // start callbacks see the flag and do nothing.
                if (audioThread != null) {
                    Thread temp = audioThread;
                    audioThread = null;
                    temp.interrupt();
                }
                // If focus is not granted, playback is stopped instead of resumed.
                if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    long playbackActions = PlaybackStateCompat.ACTION_PLAY_PAUSE;
                    Prayer nextPrayer = playlist.getNextPrayer();

                    // A skip action is offered only when the queue returns a neighbour; for
                    // example, with no next prayer only play/pause and, if present, previous are
                    // advertised.
                    if (nextPrayer != null) {
                        playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                    }

                    Prayer prevPrayer = playlist.getPreviousPrayer();

                    if (prevPrayer != null)
                        playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

                    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PLAYING,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                    0)
                            .setActions(playbackActions)
                            .build()
                    );

                    mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, prayer.getLibrary().getRubric().getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, prayer.getLibrary().getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, prayer.getTitle())
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)
                            .build());

                    boolean recovery = state != null && state.getTag() == 9;
                    // With autoPlay true the loader opens nothing: it only seeks the stream
                    // already in the player to position and plays it.
                    audioThread = new AudioLoadThread(prayer, position, true, recovery);
                    audioThread.start();
                    showNotification(prayer.getTitle(), prayer.getLibrary().getTitle());
                } else {
                    stopPlayback();
                }
                return;
            }
        }
        // From here the current prayer is being replaced or restarted, so its stored state is
        // cleared and listeners get its recomputed status.
        statusStore.removeState(getCurrentPrayer());
        notifyListeners(getCurrentPrayer());
        // The outgoing prayer's position is saved when the player reports zero or more. A stream
        // at its very end is saved as 0.0 so it restarts next time; for example, position 300.0
        // with duration 300.0 stores 0.0.
        if (mediaPlayer.getPosition() > -1) {
            Prayer oldPrayer = getCurrentPrayer();
            oldPrayer.refresh();
            if (mediaPlayer.getPosition() == mediaPlayer.getDuration()) {
                oldPrayer.setAudioPosition(0.0);
            } else {
                oldPrayer.setAudioPosition(mediaPlayer.getPosition());
            }
            DaoUtils.update(Prayer.class, oldPrayer);
        }
        // Listeners get tag 9 with the outgoing position and duration before reset discards them.
        dispatchStatus(getCurrentPrayer(), new TaggedValue(9, new PositionPair(mediaPlayer.getPosition(), mediaPlayer.getDuration())));
        mediaPlayer.reset();
        // getPlaybackStatus yields tag 0 for a prayer with audio size 0 and no stored state. Such
        // a prayer is never loaded, although the previous stream has already been reset.
        if (getPlaybackStatus(prayer).getTag() == 0) {
            return;
        }
        // Switching the queue can fail; listeners then get tag 6 with 3, and nothing is loaded.
        if (!playlist.getCurrentPrayer().getId().equals(prayer.getId())) {
            if (!playlist.setCurrentPrayer(prayer)) {
                dispatchStatus(prayer, new TaggedValue(6, 3));
                return;
            }
            dispatchStatus(prayer, new TaggedValue(7, new PositionPair(prayer.getAudioPosition(), prayer.getAudioDuration() * 1.0)));
        }
        // Earlier loaders are interrupted first; their posted seek, start and error callbacks
        // check that flag before touching the player.
        stopThreads();
        // The cover request depends only on the library id, which is why updateCover can skip a
        // cover when the library has not changed.
        String request = AppConfig.serverUrl(String.format("https://content.example/api/v2/picture.php?level=2&id=%s", prayer.getLibrary().getId()));
        coverThread = new CoverArtLoadThread(request);
        coverThread.start();
        // If focus is refused, only the notification at the end is shown; no loader starts and no
        // state is stored.
        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            long playbackActions = PlaybackStateCompat.ACTION_PLAY_PAUSE;
            Prayer nextPrayer = playlist.getNextPrayer();

            if (nextPrayer != null) {
                playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }

            Prayer prevPrayer = playlist.getPreviousPrayer();

            if (prevPrayer != null)
                playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                            0)
                    .setActions(playbackActions)
                    .build()
            );

            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, prayer.getLibrary().getRubric().getTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, prayer.getLibrary().getTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, prayer.getTitle())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)
                    .build());

            // Storing tag 8 before the loader is built lets isPlaying and isLibraryPlaying report
            // true while loading.
            statusStore.putState(prayer, new TaggedValue(8, null));

            // A downloaded prayer is decrypted from local storage; any other prayer streams. The
            // path built here is passed on, but loadRemoteFile opens the URL from restClient,
            // using the string only as a non-null switch.
            if (Boolean.TRUE.equals(prayer.getIsDownloaded())) {
                audioThread = new AudioLoadThread(prayer, position, false, false);
            } else {
                String path = AppConfig.serverUrl("https://content.example/audio/" + prayer.getId() + ".mp3");
                audioThread = new AudioLoadThread(path, prayer, position);
            }
            audioThread.start();
        }
        // Built once the loading state is stored, so its middle action reads pause while loading.
        showNotification(prayer.getTitle(), prayer.getLibrary().getTitle());
    }

    /**
     * Opens audio off the main thread, then asks the main thread to seek until the player accepts,
     * and finally posts the start of playback. Each instance is created on the main thread, so its
     * Handler posts back there. Both constructors store and dispatch tag 8 right away, on the
     * caller's thread.
     */
    private class AudioLoadThread extends Thread {
        private String url;
        private Handler handler;
        private Prayer prayer;
        private Double startPosition;
        /**
         * seeking is set by the seek Runnable running on the main thread; autoPlay together with
         * url decides which load run performs.
         */
        private boolean seeking, autoPlay;

        /**
         * Streaming form: url is non-null and autoPlay is false, so run takes only the remote
         * branch.
         */
        public AudioLoadThread(String url, Prayer prayer, Double startPosition) {
            this.url = url;
            this.prayer = prayer;
            this.startPosition = startPosition;
            handler = new Handler();
            this.autoPlay = false;

            prayer.refresh();
            statusStore.putState(prayer, new TaggedValue(8, null));
            dispatchStatus(prayer, new TaggedValue(8, null));
        }

        /**
         * Local form: with autoPlay false the downloaded file is decrypted and opened; with
         * autoPlay true nothing is opened and the stream already in the player is reused.
         */
        public AudioLoadThread(Prayer prayer, Double startPosition, boolean autoPlay, boolean recovery) {
            this.prayer = prayer;
            this.startPosition = startPosition;
            this.autoPlay = autoPlay;
            handler = new Handler();

            prayer.refresh();
            statusStore.putState(prayer, new TaggedValue(8, null));
            dispatchStatus(prayer, new TaggedValue(8, null));
        }

        @Override
        public void run() {
            try {
                // At most one of the two loads does any work. The interrupt check afterwards stops
                // a superseded loader before it starts seeking.
                loadRemoteFile(url);
                loadLocalFile();
                if (isInterrupted())
                    throw new InterruptedException("Load url interrupted. " + url);
                waitForSeek();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Inside these Runnables, isInterrupted refers to this loader thread,
                        // because Runnable has no such method. A loader replaced through
                        // stopThreads therefore cannot start playback, and the prayer check also
                        // covers a queue that switched in the meantime.
                        if (prayer.equals(getCurrentPrayer()) && !isInterrupted()) {
                            mediaPlayer.setCompletionListener(AudioService.this);
                            mediaPlayer.play();
                            // Tag 3 records the requested start position, not the live one;
                            // ProgressTimerTask supplies live positions while playing.
                            statusStore.putState(prayer, new TaggedValue(3, new PositionPair(startPosition, mediaPlayer.getDuration())));
                            notifyListeners(prayer);
                            dispatchStatus(prayer, new TaggedValue(12, new PositionPair(startPosition, mediaPlayer.getDuration())));
                        }
                    }
                });
            } catch (InterruptedException e) {
                Log.i("AudioService", "Init url audio thread interrupted");
            }
        }

        /**
         * On a decrypt failure the stream is freed, and on the main thread the foreground
         * notification is removed and the current prayer's stored state cleared.
         */
        private void loadLocalFile() {
            if (!autoPlay && url == null) {
                AudioDecryptor decryptor = new AudioDecryptor(AudioService.this, prayer);
                try {
                    mediaPlayer.openFile(decryptor.decryptToCache());
                } catch (IOException exception) {
                    mediaPlayer.freeStream(0);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopForegroundService(true);
                            Log.e("AudioService", "Error load audio from local storage for prayer " + prayer.getId());
                            statusStore.removeState(playlist.getCurrentPrayer());
                            notifyListeners(prayer);
                        }
                    });
                }
            }
        }

        private void loadRemoteFile(String url) {
            if (url != null) {
                // The listener is installed on the shared player before openUrl. On an error it
                // acts only if this loader is not interrupted and its prayer is still current: it
                // stops playback, sends tag 6 with the player's error code and clears the state.
                mediaPlayer.setErrorListener(new BassMediaPlayer.ErrorListener() {
                    @Override
                    public void onError(final int err) {
                        AudioLoadThread.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isInterrupted()) {
                                    if (prayer.equals(getCurrentPrayer())) {
                                        stopPlayback();
                                        dispatchStatus(playlist.getCurrentPrayer(), new TaggedValue(6, err));
                                        statusStore.removeState(playlist.getCurrentPrayer());
                                        notifyListeners(prayer);
                                    }
                                }
                            }
                        });
                    }
                });
                try {
                    mediaPlayer.openUrl(restClient.buildAudioUrl(prayer));
                } catch (IOException exception) {
                    // An open failure frees the stream, removes the notification and clears the
                    // current prayer's state. Listeners are told only if this loader was not
                    // replaced.
                    mediaPlayer.freeStream(0);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopForegroundService(true);
                            statusStore.removeState(playlist.getCurrentPrayer());
                            if (!isInterrupted())
                                notifyListeners(prayer);
                        }
                    });
                }
            }
        }

        /**
         * Polls once per second. Each pass posts a seekTo to the main thread, and the loop ends
         * once a posted seek returns true. For example, if the third post succeeds, this thread
         * sleeps about three seconds before playback is posted. Interrupts end the wait through
         * the check at the top of each pass or through Thread.sleep.
         */
        private void waitForSeek() throws InterruptedException {
            seeking = false;
            while (!seeking) {
                if (isInterrupted())
                    throw new InterruptedException("Seek audio " + prayer.getTitle() + " interrupted");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isInterrupted())
                            seeking = mediaPlayer.seekTo(startPosition);
                    }
                });
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Acts on the current prayer's stored state. Tag 8 cancels the loaders, tag 3 pauses the
     * player and stores tag 9 with the position, any other tag is only logged, and a missing state
     * goes straight to the session update. With abandonFocus, focus is dropped and foreground
     * ends; cancelNotification then decides whether the notification is removed or rebuilt.
     */
    public void pause(boolean abandonFocus, boolean cancelNotification) {
        Log.d("AudioService", "Pause audio " + getCurrentPrayer().getId());
        TaggedValue state = statusStore.getState(getCurrentPrayer());

        if (state != null) {
            if (state.getTag() == 8) {
                Log.d("AudioService", "Stop initialize");
                stopThreads();
                statusStore.removeState(getCurrentPrayer());
                notifyListeners(getCurrentPrayer());
            } else if (state.getTag() == 3) {
                Log.d("AudioService", "Pause playing audio " + getCurrentPrayer().getId());
                mediaPlayer.pause();
                // Tag 9 is what lets a later playFromPosition on the same prayer take the
                // seek-in-place path.
                statusStore.putState(getCurrentPrayer(), new TaggedValue(9, new PositionPair(mediaPlayer.getPosition(), mediaPlayer.getDuration())));
                Prayer freshPrayer = getCurrentPrayer();
                freshPrayer.refresh();
                // The position is also written to the database so play, which rereads the prayer,
                // resumes here.
                freshPrayer.setAudioPosition(mediaPlayer.getPosition());
                freshPrayer.update();
                dispatchStatus(getCurrentPrayer(), new TaggedValue(9, new PositionPair(mediaPlayer.getPosition(), mediaPlayer.getDuration())));
            } else {
                Log.e("AudioService", "Can't stop stream. Current status unknown");
            }
        }

        long playbackActions = PlaybackStateCompat.ACTION_PLAY_PAUSE;
        Prayer nextPrayer = playlist.getNextPrayer();

        if (nextPrayer != null)
            playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

        Prayer prevPrayer = playlist.getPreviousPrayer();
        if (prevPrayer != null)
            playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        0)
                .setActions(playbackActions)
                .build()
        );

        // Rebuilding after stopForeground(false) goes through startForeground again; isPlaying is
        // now false, so the middle button shows play.
        if (abandonFocus) {
            audioManager.abandonAudioFocus(audioFocusListener);
            stopForegroundService(cancelNotification);
            if (!cancelNotification)
                showNotification(getCurrentPrayer().getTitle(), getCurrentPrayer().getLibrary().getTitle());
        }
    }

    /**
     * Full stop, used for permanent focus loss, stream errors and the session's pause: drops focus
     * and removes the notification.
     */
    public void stopPlayback() {
        pause(true, true);
    }

    /**
     * Needs a stored state. It is then true while the player runs or while tag 8 is stored, so a
     * load in progress counts as playing; a paused prayer with tag 9 gives false.
     */
    public boolean isPlaying() {
        TaggedValue status = statusStore.getState(getCurrentPrayer());
        return status != null && (mediaPlayer.isPlaying() || status.getTag() == 8);
    }

    /**
     * True for tag 3 or 8 on the queue's current prayer, provided that prayer belongs to the given
     * library.
     */
    public boolean isLibraryPlaying(Library library) {
        Prayer prayer = playlist.getCurrentPrayer();
        if (prayer != null) {
            TaggedValue status = statusStore.getState(prayer);
            return status != null && (status.getTag() == 3 || status.getTag() == 8)
                    && library.getId().equals(prayer.getLibraryId());
        } else {
            return false;
        }
    }

    public Prayer getCurrentPrayer() {
        return playlist.getCurrentPrayer();
    }

    /**
     * Goes through playTrack, so the start position is reread from the database.
     */
    public void play(Prayer prayer) {
        playTrack(prayer, null);
    }

    /**
     * Does nothing when the queue has no previous prayer; otherwise it starts that prayer from 0.
     */
    public void playPrevious() {
        Prayer prayer = playlist.getPreviousPrayer();
        if (prayer != null) {
            Log.i("AudioService", "Staring open previous audio for playing " + prayer.getTitle());
            playAtPosition(prayer, 0);
        }
    }

    /**
     * Does nothing when the queue has no next prayer; otherwise it starts that prayer from 0.
     */
    public void playNext() {
        Prayer prayer = playlist.getNextPrayer();
        if (prayer != null) {
            Log.i("AudioService", "Staring open next audio for playing " + prayer.getTitle());
            playAtPosition(prayer, 0);
        }
    }

    /**
     * Tag 10 carries true after a track is added; deleteTrack sends false.
     */
    public void savePosition(Prayer prayer, double position) {
        LibraryRepository.getInstance().addTrack(prayer, position);
        dispatchStatus(prayer, new TaggedValue(10, true));
    }

    public void deleteTrack(Track track) {
        LibraryRepository.getInstance().deleteTrack(track);
        dispatchStatus(track.getPrayer(), new TaggedValue(10, false));
    }

    /**
     * Favorite changes reuse tag 12 with a null prayer and the library as value. The loader also
     * sends tag 12 when playback starts, but with a prayer and a PositionPair, so listeners tell
     * the two apart by the prayer and the value type.
     */
    public void addFavorite(Library library) {
        if (!LibraryRepository.getInstance().isFavorite(library)) {
            LibraryRepository.getInstance().addToFavorites(library);
            dispatchStatus(null, new TaggedValue(12, library));
        }
    }

    public void removeFavorite(Library library) {
        if (LibraryRepository.getInstance().isFavorite(library)) {
            LibraryRepository.getInstance().unfavorite(library);
            dispatchStatus(null, new TaggedValue(12, library));
        }
    }

    /**
     * Live player position while playing or loading, otherwise the position saved on the current
     * prayer.
     */
    public double getPosition() {
        return isPlaying() ? mediaPlayer.getPosition() : getCurrentPrayer().getAudioPosition();
    }

    /**
     * Persists the position first, so the notifyListeners status is computed from it, then
     * re-seeks through playAtPosition if the prayer is current and playing.
     */
    public void updatePosition(Prayer prayer, double position) {
        prayer.refresh();
        prayer.setAudioPosition(position);
        DaoUtils.update(Prayer.class, prayer);
        notifyListeners(prayer);
        if (getCurrentPrayer().equals(prayer) && isPlaying()) {
            playAtPosition(getCurrentPrayer(), position);
        }
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Every call uses id 101, so each new notification replaces the previous one.
     */
    public void startForegroundNotification(final Notification notification) {
        startForeground(101, notification);
    }

    public void stopForegroundService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * Makes a prayer current without playing it: playback is stopped, the old state cleared, and
     * tag 7 sent only if the queue accepts the prayer.
     */
    public void prepareTrack(Prayer prayer) {
        prayer.refresh();
        if (getCurrentPrayer() != prayer) {
            showNotification(prayer.getTitle(), prayer.getLibrary().getTitle());
            stopPlayback();
            statusStore.removeState(getCurrentPrayer());
            if (playlist.setCurrentPrayer(prayer)) {
                dispatchStatus(prayer, new TaggedValue(7, new PositionPair(prayer.getAudioPosition(), prayer.getAudioDuration() * 1.0)));
            }
        }
    }

    public void deleteDownload(Prayer prayer) {
        // Works on a fresh copy from the repository. If that prayer is current, its loaders and
        // player are stopped before the file is deleted. A failed delete sends tag 6 with 4 and
        // leaves the flags untouched; a null path or an absent file counts as removed.
        Prayer freshPrayer = LibraryRepository.getInstance().getPrayerById(prayer.getId());
        if (freshPrayer.getIsDownloaded()) {
            if (freshPrayer.equals(getCurrentPrayer())) {
                stopThreads();
                mediaPlayer.reset();
                statusStore.removeState(getCurrentPrayer());
                notifyListeners(getCurrentPrayer());
            }
            String fileName = FileManager.getAudioFilePath(this, freshPrayer, freshPrayer.getDownloadType());
            if (fileName != null) {
                File file = new File(fileName);
                if (file.exists() && !file.delete()) {
                    dispatchStatus(prayer, new TaggedValue(6, 4));
                    return;
                }
            }
            Log.i(AudioService.class.getSimpleName(), "File " + fileName + " removed successful");
            // The flags are written to freshPrayer, so the caller's older fields are not stored.
            freshPrayer.setIsDownloaded(false);
            freshPrayer.setAudioDownloadedSize(0L);
            DaoUtils.update(Prayer.class, freshPrayer);
            dispatchStatus(prayer, new TaggedValue(11, freshPrayer));
        }
    }

    /**
     * A stored state wins. Otherwise the checks run in order: size 0 gives tag 0; a paid, locked
     * prayer gives tag 1; a paid but unlocked or a free prayer gives tag 2 with the saved position
     * and the duration widened to double, so 95 becomes 95.0.
     */
    public TaggedValue getPlaybackStatus(Prayer prayer) {
        prayer.refresh();
        TaggedValue state = statusStore.getState(prayer);
        if (state != null) {
            return state;
        }
        if (prayer.getAudioSize() == 0) {
            return new TaggedValue(0, null);
        } else if (!prayer.getIsFree()) {
            if (PayManager.getInstance().isUnlocked(prayer.getLibrary())) {
                return new TaggedValue(2, new PositionPair(prayer.getAudioPosition(), prayer.getAudioDuration() * 1.0));
            } else {
                return new TaggedValue(1, null);
            }
        } else {
            return new TaggedValue(2, new PositionPair(prayer.getAudioPosition(), prayer.getAudioDuration() * 1.0));
        }
    }

    public void showNotification(String track, String library) {
        showNotificationWithCover(track, library, null);
    }

    /**
     * Rebuilds the whole notification on every call and posts it through startForeground. The
     * buttons send the action intents that onStartCommand matches, and tapping the body opens
     * AppActivity in a fresh task.
     */
    public void showNotificationWithCover(String track, String library, Bitmap cover) {
        Intent notificationIntent = new Intent(this, AppActivity.class);
        notificationIntent.setAction("com.truiton.foregroundservice.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent previousIntent = new Intent(this, AudioService.class);
        previousIntent.setAction("com.truiton.foregroundservice.action.prev");
        // All PendingIntents here use request code 0 but differ in action, which keeps them apart,
        // because intent matching compares actions.
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

        Intent playIntent = new Intent(this, AudioService.class);
        PendingIntent pplayIntent;
        // The middle button is chosen from isPlaying at build time, so a state change only shows
        // here after the notification is rebuilt.
        if (isPlaying()) {
            playIntent.setAction("com.truiton.foregroundservice.action.pause");
            pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);
        } else {
            playIntent.setAction("com.truiton.foregroundservice.action.play");
            pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);
        }

        Intent nextIntent = new Intent(this, AudioService.class);
        nextIntent.setAction("com.truiton.foregroundservice.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.splash);

        // A null cover keeps the cached bitmap; with none cached, the splash image scaled to
        // 128x128 is used.
        if (cover != null) {
            coverBitmap = cover;
        }
        Log.i("AudioService", "isPlaying Notification: " + ((isPlaying()) ? "yes" : "false"));

        // Channels exist only from Android 8.0; calling this again with the same channel id does
        // not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        notificationBuilder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle(track)
                .setContentText(library)
                .setSmallIcon(R.mipmap.play_tray)
                .setLargeIcon((coverBitmap == null) ? Bitmap.createScaledBitmap(icon, 128, 128, false) : coverBitmap)
                .setContentIntent(pendingIntent)
                .addAction(android.R.drawable.ic_media_previous, "Назад", ppreviousIntent)
                .addAction(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, isPlaying() ? "Пауза" : "Играть", pplayIntent)
                .addAction(android.R.drawable.ic_media_next, "Вперёд", pnextIntent);

        startForegroundNotification(notificationBuilder.build());
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                "media_playback_channel",
                "Воспроизведение",
                NotificationManager.IMPORTANCE_LOW // Убираем звук уведомления
        );
        channel.setDescription("Управление воспроизведением");
        channel.setShowBadge(false); // Убираем бейджи на иконке приложения
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends the given status as is; notifyListeners instead computes the status through
     * getPlaybackStatus.
     */
    private void dispatchStatus(Prayer item, TaggedValue status) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) != null) {
                listeners.get(i).onStatusChanged(item, status);
            }
        }
    }

    /**
     * getPlaybackStatus refreshes the prayer from the database before the loop, so every listener
     * gets the same recomputed value.
     */
    private void notifyListeners(Prayer prayer) {
        TaggedValue status = getPlaybackStatus(prayer);
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) != null) {
                listeners.get(i).onStatusChanged(prayer, status);
            }
        }
    }

    /**
     * Each field is cleared before its interrupt, so a repeated call does nothing to the old
     * threads and new loaders can be assigned at once.
     */
    private void stopThreads() {
        if (audioThread != null) {
            Thread temp = audioThread;
            audioThread = null;
            temp.interrupt();
        }
        if (coverThread != null) {
            Thread temp = coverThread;
            coverThread = null;
            temp.interrupt();
        }
    }

    /**
     * Downloads the cover to a file with Glide, blocking this thread on get(), then decodes it and
     * applies it on the main thread through updateCover. An interrupt after the download drops the
     * result; download failures arrive as ExecutionException and are only logged.
     */
    private class CoverArtLoadThread extends Thread {
        private Handler handler;
        private String url;

        public CoverArtLoadThread(String url) {
            this.url = url;
            handler = new Handler();
        }

        @Override
        public void run() {
            try {
                final File image = com.bumptech.glide.Glide.with(AudioService.this).downloadOnly().load(url).submit(128, 128).get();
                if (isInterrupted())
                    throw new InterruptedException("CoverArtLoadTask interrupted");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCover(BitmapFactory.decodeFile(image.getAbsolutePath()));
                    }
                });
            } catch (InterruptedException e) {
                Log.i("CoverArtLoadTask", "Thread interrupted");
            } catch (ExecutionException e) {
                Log.e("CoverArtLoadTask", "Error load image from url " + url);
            }
        }
    }

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            // Key presses are mapped onto this session's own transport controls, which call back
            // into the onPlay, onPause and skip methods below.
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent == null) {
                    return super.onMediaButtonEvent(intent);
                }
                int keyCode = keyEvent.getKeyCode();
                int action = keyEvent.getAction();
                keyEvent.getEventTime();
                // Only the first key-down is handled; repeats and key-ups reach only the
                // superclass call at the end.
                if (keyEvent.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // The play/pause key toggles on isPlaying, so a load in progress
                            // counts as playing and the key pauses it.
                            if (isPlaying()) {
                                transportControls.pause();
                            } else {
                                transportControls.play();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            transportControls.skipToNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            transportControls.skipToPrevious();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            transportControls.play();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            transportControls.pause();
                            break;
                    }
                }
            }
            return super.onMediaButtonEvent(intent);
        }

        @Override
        public void onPause() {
            // A session pause is a full stop: focus is abandoned and the notification removed.
            super.onPause();
            stopPlayback();
        }

        @Override
        public void onPlay() {
            super.onPlay();
            play(getCurrentPrayer());
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            playNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            playPrevious();
        }
    }

    /**
     * run executes on the Timer's own thread every 100 ms and only posts. The handler is created
     * with the task in initMediaSession, so the dispatch runs on the main thread, where the player
     * and listeners are used.
     */
    private class ProgressTimerTask extends TimerTask {
        private Handler handler = new Handler();

        public ProgressTimerTask() {
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        double duration = mediaPlayer.getDuration();
                        double position = mediaPlayer.getPosition();
                        // The position is clamped to the duration; for example, duration 120.0 and
                        // position 120.3 send 120.0.
                        double current = duration - position < 0.0 ? duration : position;
                        dispatchStatus(getCurrentPrayer(), new TaggedValue(3, new PositionPair(current, duration)));
                    }
                }
            });
        }
    }

    @Override
    public void onUpdateFinished() {
        // The queue is refreshed first, so the tag 7 status and the metadata below use the updated
        // current prayer.
        playlist.refresh();

        Prayer currentPrayer = getCurrentPrayer();
        Prayer queuePrayer = playlist.getCurrentPrayer();

        dispatchStatus(queuePrayer, new TaggedValue(7, new PositionPair(currentPrayer.getAudioPosition(), currentPrayer.getAudioDuration() * 1.0)));

        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentPrayer.getLibrary().getRubric().getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentPrayer.getLibrary().getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentPrayer.getTitle())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)
                .build());

    }

    @Override
    public void onComplete() {
        // Counts completed plays. When the app is not yet liked and the count is a non-zero
        // multiple of 10, EventBus message 43 is posted; a null liked flag posts nothing.
        int playCount = AppPreferences.getPlayCount();
        if (Boolean.FALSE.equals(AppPreferences.isAppAlreadyLiked()) && playCount != 0 && (playCount % 10 == 0)) {
            EventBus.getDefault().post(new MessageEvent(43, null));
        }
        // Stored modulo 100000; for example, a count of 10 posts the message and stores 11, and
        // 99999 wraps to 0.
        AppPreferences.setPlayCount((playCount + 1) % 100000);

        audioManager.abandonAudioFocus(audioFocusListener);

        long playbackActions = PlaybackStateCompat.ACTION_PLAY_PAUSE;
        Prayer nextPrayer = playlist.getNextPrayer();

        if (nextPrayer != null) {
            playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        Prayer prevPrayer = playlist.getPreviousPrayer();

        if (prevPrayer != null)
            playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        0)
                .setActions(playbackActions)
                .build()
        );

        // The library is reread from the repository. Only when its continuous flag is true and the
        // queue has a next prayer does playback move on; otherwise the foreground notification is
        // removed and the finished prayer's state cleared.
        Library library = LibraryRepository.getInstance().getLibraryById(getCurrentPrayer().getLibrary().getId());
        if (Boolean.TRUE.equals(library.getIsContinuousPlayback()) && playlist.getNextPrayer() != null) {
            playNext();
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
            stopForegroundService(true);
            statusStore.removeState(getCurrentPrayer());
            notifyListeners(getCurrentPrayer());
        }
    }

    /**
     * Receives every status from dispatchStatus, notifyListeners and the progress timer on the
     * main thread; item is null for favorite changes.
     */
    public interface PlaybackListener {
        void onStatusChanged(Prayer item, TaggedValue status);
    }
}
