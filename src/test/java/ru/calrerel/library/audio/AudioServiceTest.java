/*
 * Drives the AudioService that AppActivity binds, through the app itself. setUp launches the
 * activity, takes the service from AudioConnector and routes each status the connector reports
 * either into seen or, for tag 3, into progress, while the EventBus subscription collects posted
 * MessageEvents. Each test calls the service directly or through its notification, media button or
 * events, then idles the looper with AppHost until the expected status, position or current prayer
 * appears. 1001's stream runs about 4.1 seconds and 1002's about 2.1.
 */
package ru.calrerel.library.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.media.session.MediaButtonReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.Track;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.AppHost;
import ru.calrerel.library.download.AudioDownloader;
import ru.calrerel.library.events.FileManager;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.repository.LibraryRepository;

/** AudioService as AppActivity's AudioConnector binds it, over the first-run catalogue and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private ActivityController<AppActivity> activity;
    private AudioService service;
    /**
     * Each non-progress report as "prayerId:tag", with "-" when no prayer is given; most tests
     * check membership, savePosition checks the exact list.
     */
    private final List<String> seen = new ArrayList<>();
    private final List<MessageEvent> events = new ArrayList<>();
    /**
     * Latest tag-3 value: first is the position and second the duration in seconds, as the checks
     * against getPosition and the 4.1-second stream read it.
     */
    private PositionPair progress;

    @Before
    public void setUp() {
        activity = AppHost.launch();
        service = AudioConnector.getService();
        AudioConnector.addListener((prayer, status) -> {
            // Tag-3 reports carry a PositionPair and only replace progress; every other tag is
            // appended to seen.
            if (status.getTag() == 3) progress = (PositionPair) status.getValue();
            else seen.add((prayer == null ? "-" : prayer.getId()) + ":" + status.getTag());
        });
        // The default bus is process-wide, so tearDown must unregister, or later tests' posts
        // would still reach this instance's list.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        AppHost.finish(activity);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    private static Prayer prayer(long id) {
        // Looked up on every call rather than kept, so later checks see what the service has since
        // stored for the prayer.
        return LibraryRepository.getInstance().getPrayerById(id);
    }

    private int status(long id) {
        // The tag the service gives any prayer, current or not: the tests expect 0 for 1003
        // without audio, 1 for locked 1102, 2 when idle, 3 while playing and 9 after a pause.
        return service.getPlaybackStatus(prayer(id)).getTag();
    }

    private void waitPlaying(long id) {
        // Playback starts only after looper time passes, so callers wait here until the prayer
        // reports 3 and is also the current one.
        AppHost.idleUntil(() -> status(id) == 3 && service.getCurrentPrayer().getId() == id);
    }

    @Test
    public void playStreamsFromServerReportingPositionAndDuration() {
        service.play(prayer(1001));
        waitPlaying(1001);
        // One second of looper time moves playback to about 1.0 s, within 0.05.
        AppHost.idle(1000);
        assertEquals(1.0, service.getPosition(), 0.05);
        // Waits for a report taken at the current position, so the duration read next comes from
        // the running stream.
        AppHost.idleUntil(() -> progress != null && progress.getFirst() == service.getPosition());
        assertEquals(4.1, progress.getSecond(), 0.1);
        assertTrue(seen.contains("1001:8") && seen.contains("1001:12"));
        // The finished download is no error, though the player has read part of it.
        assertFalse(seen.toString(), seen.contains("1001:6"));
    }

    @Test
    public void aDestroyedServiceEndsItsProgressTimer() throws Exception {
        // java.util.Timer names its threads "Timer-" plus a counter, so the difference of the sets
        // taken around create isolates the new service's timer.
        Set<Thread> before = timerThreads();
        ServiceController<AudioService> other = Robolectric.buildService(AudioService.class).create();
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        assertEquals(1, timers.size());
        other.destroy();
        Thread timer = timers.iterator().next();
        // Allows up to two seconds for the timer to end after destroy; join returns early once it
        // has.
        timer.join(2000);
        assertFalse(timer.isAlive());
    }

    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void pauseResumeSeekNextPrevious() {
        service.play(prayer(1001));
        waitPlaying(1001);
        AppHost.idle(1000);
        service.pause(true, false);
        AppHost.idle(1000);
        assertEquals(9, status(1001));
        // A second idled while paused leaves the position at 1.0, so the clock stops with the
        // audio.
        assertEquals(1.0, service.getPosition(), 0.05);

        service.play(prayer(1001));
        waitPlaying(1001);
        AppHost.idle(500);
        // Resuming the same prayer continues from where it paused: 1.0 + 0.5 = 1.5.
        assertEquals(1.5, service.getPosition(), 0.05);

        service.updatePosition(prayer(1001), 3.0);
        // The seek counts as done once the prayer plays again at 3.0 or later.
        AppHost.idleUntil(() -> status(1001) == 3 && service.getPosition() >= 3.0);

        service.playNext();
        waitPlaying(1002);
        service.playPrevious();
        waitPlaying(1001);
    }

    @Test
    public void positionIsSavedAndRestored() {
        service.play(prayer(1001));
        waitPlaying(1001);
        AppHost.idle(1500);
        service.playNext();
        // No idling before this check, so the position is stored as soon as playNext leaves 1001.
        assertEquals(1.5, prayer(1001).getAudioPosition(), 0.05);
        waitPlaying(1002);

        service.play(prayer(1001));
        waitPlaying(1001);
        // Playing 1001 again resumes from the stored 1.5 instead of the start.
        assertEquals(1.5, service.getPosition(), 0.05);
    }

    @Test
    public void atTheEndTheNextStartsOnlyWithContinuousPlayback() {
        service.play(prayer(1001));
        waitPlaying(1001);
        // 4.2 s runs past 1001's 4.1-second end, and with continuous playback on the service moves
        // on to 1002.
        AppHost.idle(4200);
        waitPlaying(1002);
        // The end of the library's audio stops even with continuous playback on.
        AppHost.idle(2200);
        // After 1002's 2.1 seconds nothing with audio follows in the library, so it stops with
        // status 2.
        assertEquals(2, status(1002));

        // Library 10 has continuous playback on; the event that toggles it turns it off.
        EventBus.getDefault().post(new MessageEvent(40, prayer(1001).getLibrary()));
        service.play(prayer(1001));
        waitPlaying(1001);
        activity.get().findViewById(R.id.mini_player_root).performClick();
        AppHost.idle(4200);
        // With continuous playback off, 1001 stays current after its end and drops back to status
        // 2.
        assertEquals(1001L, (long) service.getCurrentPrayer().getId());
        assertEquals(2, status(1001));
        // Both players show "play" once the end has stopped the audio.
        for (int player : new int[] {R.id.app_mini_player, R.id.app_player}) {
            ImageView button = activity.get().findViewById(player).findViewById(R.id.play_pause);
            // getCreatedFromResId tells which mipmap the button's drawable was made from.
            assertEquals(R.mipmap.mini_player_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void prayerWithoutAudioReportsStatusZero() {
        // Known before any play; playing it is refused and 1001, current from the start, stays
        // current.
        assertEquals(0, status(1003));
        service.play(prayer(1003));
        AppHost.idle(200);
        assertFalse(service.isPlaying());
        assertEquals(1001L, (long) service.getCurrentPrayer().getId());
    }

    @Test
    public void prayerOfLockedLibraryReportsStatusOneAndEvent21() {
        service.play(prayer(1102));
        // Set and reported synchronously, with no idling, and the first event is 21 with the
        // locked library's id 11.
        assertEquals(1, status(1102));
        assertTrue(seen.contains("1102:1"));
        assertEquals(21, events.get(0).type);
        assertEquals(11L, events.get(0).value);
        assertFalse(service.isPlaying());
        // The library's free prayer is not locked.
        assertEquals(2, status(1101));
    }

    @Test
    public void queueStaysInsideTheLibraryAndSkipsLockedAndSilentPrayers() {
        service.playPrevious();
        // 1001 is the first in its library, so previous keeps it.
        assertEquals(1001L, (long) service.getCurrentPrayer().getId());
        // After 1002 come 1003 (no audio) and 1101 (another library).
        service.prepareTrack(prayer(1002));
        service.playNext();
        assertEquals(1002L, (long) service.getCurrentPrayer().getId());
        service.prepareTrack(prayer(1101));
        service.playPrevious();
        // Previous from 1101 does not cross back into library 10.
        assertEquals(1101L, (long) service.getCurrentPrayer().getId());
        // The next one, 1102, is locked: the purchase is offered and the queue stays.
        service.playNext();
        assertEquals(1101L, (long) service.getCurrentPrayer().getId());
        assertEquals(21, events.get(0).type);
        assertFalse(service.isPlaying());
    }

    @Test
    public void downloadedPrayerPlaysFromItsDecryptedFile() throws Exception {
        Prayer prayer = prayer(1001);
        prayer.setDownloadType(1);
        prayer.setIsDownloaded(true);
        // Stored, so the service, which loads the prayer again, looks for a local file instead of
        // streaming.
        DaoUtils.update(Prayer.class, prayer);
        // Without its file the load stops and the prayer is idle again.
        service.play(prayer);
        AppHost.idleUntil(() -> status(1001) == 2);
        assertFalse(service.isPlaying());

        // Stored as AudioDownloader stores it: XOR-encrypted at the download path. The content is
        // 1002's 2-second recording, so the duration tells the file from 1001's 4-second stream.
        byte[] plain = Files.readAllBytes(Paths.get("stubs/server/data/audio/1002.mp3"));
        File file = new File(FileManager.getAudioFilePath(service, prayer, 1));
        file.getParentFile().mkdirs();
        // XOR applied twice gives the input back, so the downloader's decrypt at offset 0 also
        // produces the stored form.
        Files.write(file.toPath(), new AudioDownloader(null, prayer).decrypt(plain, plain.length, 0));
        service.play(prayer);
        waitPlaying(1001);
        AppHost.idleUntil(() -> progress != null);
        assertEquals(2.1, progress.getSecond(), 0.1);
    }

    @Test
    public void savePositionAddsTrackAndDeleteTrackRemovesIt() {
        service.savePosition(prayer(1001), 2.5);
        List<Track> tracks = DaoUtils.loadAll(Track.class);
        assertEquals(1, tracks.size());
        assertEquals(2.5, tracks.get(0).getAudioPosition(), 0);
        service.deleteTrack(tracks.get(0));
        assertTrue(DaoUtils.loadAll(Track.class).isEmpty());
        // Save and delete each report tag 10 for 1001 once, and no other non-progress tag is
        // reported.
        assertEquals(List.of("1001:10", "1001:10"), seen);
    }

    @Test
    public void favouriteEventsSetTheLibraryFlag() {
        Library library = LibraryRepository.getInstance().getLibraryById(10L);
        // 31 sets the favourite flag and 33 clears it; the library is read again after each post
        // because the handler writes the stored row.
        EventBus.getDefault().post(new MessageEvent(31, library));
        AppHost.idle(100);
        assertTrue(LibraryRepository.getInstance().getLibraryById(10L).getIsFavorite());
        EventBus.getDefault().post(new MessageEvent(33, library));
        AppHost.idle(100);
        assertFalse(LibraryRepository.getInstance().getLibraryById(10L).getIsFavorite());
    }

    @Test
    public void notificationActionsAndMediaButtonReachTheService() throws Exception {
        service.play(prayer(1001));
        waitPlaying(1001);
        // The notification's buttons: 0 previous, 1 pause or play, 2 next.
        sendAction(1);
        // The pause takes effect inside onStartCommand, with no idling.
        assertEquals(9, status(1001));
        sendAction(1);
        waitPlaying(1001);
        sendAction(2);
        waitPlaying(1002);
        // After the switch the middle button still pauses.
        sendAction(1);
        assertEquals(9, status(1002));
        sendAction(0);
        waitPlaying(1001);

        // The media-button receiver starts the service with the key and the service hands it to
        // its session. Robolectric has no system to deliver it on to the session's callback and
        // the callback's transport call back to the session: both steps are done here by hand.
        Application app = RuntimeEnvironment.getApplication();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        new MediaButtonReceiver().onReceive(app, button);
        // The receiver only queues a service start, so the queued intent is read back and passed
        // to onStartCommand by hand.
        Intent started = nextStartedService(Intent.ACTION_MEDIA_BUTTON);
        service.onStartCommand(started, 0, 2);
        // mediaSession and mImpl are private, so both are read by reflection to reach the
        // session's callback.
        MediaSessionCompat session = (MediaSessionCompat) field(service, AudioService.class, "mediaSession");
        Object impl = field(session, MediaSessionCompat.class, "mImpl");
        Method getCallback = impl.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(impl);
        callback.onMediaButtonEvent(started);
        MediaController controller = (MediaController) session.getController().getMediaController();
        // The callback turned the pause key into a pause transport action, which the shadowed
        // controls record.
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(controller.getTransportControls()).getLastPerformedAction());
        callback.onPause();
        assertEquals(9, status(1001));
    }

    private void sendAction(int index) throws Exception {
        // Under Robolectric the action's PendingIntent only queues a service start, so the queued
        // intent is delivered to onStartCommand here.
        shadowOf(service).getLastForegroundNotification().actions[index].actionIntent.send();
        service.onStartCommand(nextStartedService(null), 0, 3);
    }

    /** The next intent the app started the service with that has the given action (any, for null). */
    private static Intent nextStartedService(String action) {
        Intent started;
        do {
            started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started.getAction() == null || (action != null && !action.equals(started.getAction())));
        return started;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared by type itself, so the declaring class is
        // passed instead of owner's runtime class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
