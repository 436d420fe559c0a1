/*
 * Robolectric tests start AppActivity through AppHost, move through its screens by tapping or
 * touching views, and check the fragment in the content container, the action bar title, the list
 * rows and the AudioService state. Each test keeps its ActivityController in a field so that
 * tearDown can finish it. The rows helper idles until the expected screen shows enough rows, so a
 * list is never read before it has rows. Each playback check waits until the current prayer's
 * playback status tag is 3.
 */
package ru.calrerel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calrerel.library.AppHost.row;
import static ru.calrerel.library.AppHost.texts;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.dialogs.ImagePreviewDialog;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.fragments.FavoritesFragment;
import ru.calrerel.library.fragments.LibraryFragment;
import ru.calrerel.library.fragments.LibraryListFragment;
import ru.calrerel.library.fragments.RubricGridFragment;
import ru.calrerel.library.fragments.MyBooksFragment;
import ru.calrerel.library.fragments.PlayerFragment;
import ru.calrerel.library.fragments.PrayerListFragment;
import ru.calrerel.library.fragments.LibraryPrayerListFragment;
import ru.calrerel.library.fragments.PrayerTextFragment;
import ru.calrerel.library.events.FileManager;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.AppConfig;
import ru.calrerel.library.widgets.ToggleImageButton;

/** AppActivity as the launcher starts it: the home screen, browsing, the drawer, the players. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppActivityTest {

    /**
     * Set by launch and finished in tearDown; the restart test recreates it and takes the new
     * activity from it, because the old one is destroyed.
     */
    private ActivityController<AppActivity> controller;

    /**
     * JUnit runs this after every test, failing ones included, so one test's activity is finished
     * before the next test starts.
     */
    @After
    public void tearDown() {
        AppHost.finish(controller);
    }

    private AppActivity launch() {
        // The controller is stored before its activity is returned, so tearDown can reach it even
        // when a later assertion fails.
        controller = AppHost.launch();
        return controller.get();
    }

    /** The all-in-one build: its package presented to AppConfig before the start. */
    private AppActivity launchAllInOne() {
        // Only getPackageName is overridden, so AppConfig sees the all-in-one package while every
        // other call goes to the application. It is set before launch so that the new activity
        // already starts with it.
        AppConfig.setAppContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "ru.calrerel.allinone";
            }
        });
        return launch();
    }

    private static Fragment content(AppActivity activity) {
        // The screen the tests move between; null when nothing has been added to app_content.
        return activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
    }

    private static String title(AppActivity activity) {
        // String.valueOf turns a null title into the text "null", so a missing title fails the
        // equality check with a readable message instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private static RecyclerView list(Fragment fragment) {
        // Needs the fragment's view to exist; rows and the other callers first wait for getView()
        // to be non-null.
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    private static void tap(View view) {
        // performClick calls the click listener directly, without touch events, so it does not
        // trigger the toggle buttons' flip on touch; the idle then lets posted work and fragment
        // transactions finish.
        view.performClick();
        AppHost.idle(1000);
    }

    /** A tap as the finger gives it: the toggle buttons flip on the touch, before their click. */
    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t; the up event is timed 50 ms later, so the view
        // receives a short press followed by a release at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle(1000);
    }

    /** The list of the content screen once that screen shows at least the given number of rows. */
    private static RecyclerView rows(AppActivity activity, Class<?> screen, int count) {
        // All three conditions must hold at once: the content fragment has the given class, its
        // view exists, and its list has at least count child views. Children are the rows the
        // RecyclerView has laid out, not adapter items; for example, rows(activity,
        // LibraryFragment.class, 3) waits for the three library rows of the home screen.
        AppHost.idleUntil(() -> screen.isInstance(content(activity)) && content(activity).getView() != null
                && list(content(activity)).getChildCount() >= count);
        return list(content(activity));
    }

    /** Opens the navigation drawer, taps its entry and lets the drawer's closing slide end (no frames run here). */
    private static void drawer(AppActivity activity, int title) {
        DrawerLayout drawer = activity.findViewById(R.id.app_drawer);
        // With animate false the drawer opens and closes at once, so the entry can be found and
        // tapped, and the drawer closed afterwards, without any animation frames.
        drawer.openDrawer(GravityCompat.START, false);
        tap(row(activity.findViewById(R.id.app_navigation), activity.getString(title)));
        drawer.closeDrawer(GravityCompat.START, false);
    }

    /** Opens library 10 from its row on the home screen and returns its prayer list. */
    private static RecyclerView openMorningPrayers(AppActivity activity) {
        // A tap on the title row opens that library; the returned prayer list is read only once at
        // least five of its rows are laid out.
        tap(row(rows(activity, LibraryFragment.class, 3), "Утренние молитвы"));
        return rows(activity, LibraryPrayerListFragment.class, 5);
    }

    @Test
    public void firstScreenListsTheLibrariesWithTrackCounts() {
        AppActivity activity = launch();
        assertEquals("Молитвослов", title(activity));
        // texts gives the row texts in order, each library's title followed by its count line, so
        // the order of the libraries is checked too; the count line changes its word form between
        // 3 and 1.
        assertEquals(Arrays.asList("Утренние молитвы", "3 записи", "Богородичные песнопения", "3 записи", "Символ веры", "1 запись"),
                texts(rows(activity, LibraryFragment.class, 3)));
        // A tolerance of zero requires the fade-in to be fully finished before the home list is
        // read.
        assertEquals(1f, content(activity).getView().getAlpha(), 0f);
    }

    @Test
    public void libraryRowOpensItsPrayerListAndBackReturns() {
        AppActivity activity = launch();
        List<String> shown = texts(openMorningPrayers(activity));
        assertEquals("Утренние молитвы", title(activity));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Утренние молитвы", "Краткие молитвы на каждый день.",
                "Молитва мытаря", "Молитва Иисусова", "Молитва Господня")));

        activity.onBackPressed();
        // Waiting here lets the back-stack pop finish before the title is compared.
        rows(activity, LibraryFragment.class, 3);
        assertEquals("Молитвослов", title(activity));
    }

    @Test
    public void statusIconPlaysThePrayerAndThePlayersFollowIt() {
        AppActivity activity = launch();
        // Only the status icon starts playback; a tap on the row itself opens the prayer text, as
        // the saved-only test shows.
        tap(row(openMorningPrayers(activity), "Молитва мытаря").findViewById(R.id.status_icon));
        AudioService service = AudioConnector.getService();
        // The service is fetched once, and the loop polls the status of whatever prayer is current
        // until its tag becomes 3.
        AppHost.idleUntil(() -> service.getPlaybackStatus(service.getCurrentPrayer()).getTag() == 3);
        View mini = activity.findViewById(R.id.app_mini_player);
        assertEquals("Молитва мытаря", ((TextView) mini.findViewById(R.id.prayer_title)).getText().toString());
        // The drawable's source resource is the pause icon, which the mini player shows while the
        // prayer plays.
        assertEquals(R.mipmap.mini_player_pause, shadowOf(((ImageView) mini.findViewById(R.id.play_pause)).getDrawable()).getCreatedFromResId());

        // Back home, the mini player opens the full player, faded in over the content; 9 collapses it.
        activity.onBackPressed();
        // Lets the back navigation settle before the mini player is tapped.
        AppHost.idle(500);
        tap(activity.findViewById(R.id.mini_player_root));
        // The full player is a fragment in app_player, separate from app_content, so showing or
        // collapsing it does not replace the content screen.
        Fragment player = activity.getSupportFragmentManager().findFragmentById(R.id.app_player);
        assertTrue(player instanceof PlayerFragment);
        assertEquals(1f, player.getView().getAlpha(), 0f);
        // While the full player is open the mini player is GONE; after collapsing it is VISIBLE
        // again.
        assertEquals(View.GONE, mini.getVisibility());
        tap(player.getView().findViewById(R.id.collapse_player_btn));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.app_player));
        assertEquals(View.VISIBLE, mini.getVisibility());

        // From the full player, 0 goes to the playing prayer's library.
        tap(activity.findViewById(R.id.mini_player_root));
        tap(activity.findViewById(R.id.app_player).findViewById(R.id.library_forward_hit_box));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.app_player));
        // After the jump the content is the prayer list of the library that holds the playing
        // prayer, with that library's title.
        assertTrue(content(activity) instanceof LibraryPrayerListFragment);
        assertEquals("Утренние молитвы", title(activity));
    }

    @Test
    public void beforeTheServiceConnectsTheRowsPlayIconAndTheFullPlayerWaitForIt() {
        AppActivity activity = launch();
        RecyclerView list = openMorningPrayers(activity);
        AudioService service = AudioConnector.getService();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, AudioService.class);
        // The connections are copied so that exactly the same objects can be reconnected further
        // down.
        List<ServiceConnection> connections = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        for (ServiceConnection connection : connections) {
            // Every bound connection is told the service went away, so the activity acts as if it
            // were not connected; the service object fetched above stays usable for the checks.
            connection.onServiceDisconnected(name);
        }

        tap(row(list, "Молитва мытаря").findViewById(R.id.status_icon));
        tap(activity.findViewById(R.id.mini_player_root));
        View player = activity.findViewById(R.id.app_player);
        // Each of these three buttons is tapped while disconnected; the next assertion requires
        // the full player to still be open afterwards.
        for (int button : new int[] {R.id.library_forward_hit_box, R.id.show_text_btn, R.id.download}) {
            tap(player.findViewById(button));
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.app_player) instanceof PlayerFragment);
        Prayer prayer = LibraryRepository.getInstance().getPrayerById(1002L);
        PrayerDownloader.getInstance().downloadPrayerAudio(prayer, FileManager.getAudioFilePath(activity, prayer, 1), 1);
        // Nothing may have started playing while the activity had no connection.
        assertFalse(service.isPlaying());

        // Once connected, the tapped prayer plays.
        for (ServiceConnection connection : connections) {
            // onBind supplies the binder the connections would get from a real bind, so each
            // connection goes through its normal connect path.
            connection.onServiceConnected(name, service.onBind(new Intent(app, AudioService.class)));
        }
        AppHost.idleUntil(() -> service.getPlaybackStatus(service.getCurrentPrayer()).getTag() == 3);
        // The prayer tapped while disconnected, id 1001, the same id the bookmark test plays, is
        // the one that starts once the connection is back.
        assertEquals(1001L, (long) service.getCurrentPrayer().getId());
    }

    @Test
    public void drawerOpensRecommendationsAndMyBooks() throws Exception {
        AppActivity activity = launch();
        // A stored page without <body> and </body> leaves its view as it is, with no failing load.
        File page = new File(FileManager.getPrayerTextPath(activity, new Prayer(1819L)));
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p>Подборка</p>".getBytes(StandardCharsets.UTF_8));
        List<Throwable> failures = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread during the load are collected instead of ending the run;
        // the original handler is put back before the assertions.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        drawer(activity, R.string.top_tab_layout_necessary);
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so once this latch counts
        // down, every task queued on it earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        AppHost.idleUntil(() -> loaded.getCount() == 0);
        // Extra time for results that the background work posts back to the main thread.
        AppHost.idle(200);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertTrue(failures.toString(), failures.isEmpty());
        assertTrue(content(activity) instanceof PrayerListFragment);
        assertEquals(activity.getString(R.string.top_tab_layout_necessary), title(activity));

        drawer(activity, R.string.top_tab_layout_my_books);
        assertTrue(content(activity) instanceof MyBooksFragment);
        assertEquals("Мои книги", title(activity));
        List<Fragment> pages = content(activity).getChildFragmentManager().getFragments();
        // The My Books pager holds the library list as its first page and the favourites as its
        // second.
        assertTrue(pages.get(0) instanceof LibraryListFragment && pages.get(1) instanceof FavoritesFragment);
    }

    @Test
    public void favouriteLibraryAndPlayerBookmarkAppearUnderFavouritesAndTheBookmarkPlaysFromItsPosition() {
        AppActivity activity = launchAllInOne();
        Library library = LibraryRepository.getInstance().getLibraryById(10L);
        // Posting type 0 with a Library opens that library's prayer list, which the next line
        // waits for.
        EventBus.getDefault().post(new MessageEvent(0, library));
        // touch rather than tap, because the favourite toggle flips on the touch and not on a bare
        // click.
        touch(rows(activity, LibraryPrayerListFragment.class, 5).findViewById(R.id.favorite_library));
        assertTrue(LibraryRepository.getInstance().isFavorite(library));

        // The full player's bookmark button saves the current prayer at its position (1 s), which then goes back to 0.
        tap(activity.findViewById(R.id.mini_player_root));
        View player = activity.findViewById(R.id.app_player);
        SeekBar seekBar = player.findViewById(R.id.playing_seek_bar);
        seekBar.setProgress(1000);
        // The listener's onStopTrackingTouch is called by hand, as a lifted finger would call it,
        // so the player takes progress 1000, which the bookmark then shows as 00:00:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        tap(player.findViewById(R.id.favorite_action));
        // Moving back to 0 before collapsing means a later start at 1 s can only come from the
        // bookmark.
        seekBar.setProgress(0);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        tap(player.findViewById(R.id.collapse_player_btn));

        drawer(activity, R.string.top_tab_layout_my_books);
        ((ViewPager) content(activity).getView().findViewById(R.id.container)).setCurrentItem(1);
        AppHost.idle(500);
        // The favourites page uses the recycler_view id, not the recyclerView id that the list
        // helper looks up.
        RecyclerView favourites = content(activity).getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.recycler_view);
        AppHost.idleUntil(() -> favourites.getChildCount() >= 4);
        List<String> shown = texts(favourites);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Утренние молитвы", "Молитва мытаря", "00:00:01")));

        // Touching the bookmark row, not the prayer row, starts the prayer from the stored
        // position.
        touch(row(favourites, "00:00:01"));
        AudioService service = AudioConnector.getService();
        Prayer prayer = service.getCurrentPrayer();
        AppHost.idleUntil(() -> service.getPlaybackStatus(prayer).getTag() == 3);
        assertEquals(1001L, (long) prayer.getId());
        // The track keeps exactly the bookmark's position, while the live position may have moved
        // past it, hence the lower bound only.
        assertEquals(1.0, service.getCurrentTrack().getAudioPosition(), 0);
        assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 1.0);

        // Back on the library screen the toggle removes it from the favourites (33).
        activity.onBackPressed();
        // The same toggle, touched again on the library screen, clears the favourite flag.
        touch(rows(activity, LibraryPrayerListFragment.class, 5).findViewById(R.id.favorite_library));
        assertFalse(LibraryRepository.getInstance().isFavorite(library));
    }

    @Test
    public void screensOnTheBackStackOutliveTwoRestarts() {
        AppActivity activity = launch();
        tap(row(openMorningPrayers(activity), "Молитва Господня"));
        drawer(activity, R.string.top_tab_layout_necessary);
        // Two recreations in a row check that the restored back stack itself survives another
        // restore.
        controller.recreate();
        AppHost.idle(500);
        controller.recreate();
        AppHost.idle(500);
        activity = controller.get();
        // The drawer screen is on top again; the first back returns to the prayer text and the
        // second to the prayer list.
        assertTrue(content(activity) instanceof PrayerListFragment);
        activity.onBackPressed();
        AppHost.idle(500);
        assertEquals("Молитва Господня", title(activity));
        activity.onBackPressed();
        assertTrue(texts(rows(activity, LibraryPrayerListFragment.class, 5)).contains("Молитва Господня"));
    }

    @Test
    public void shareBuildsAShareIntentWithTheLibraryLink() {
        AppActivity activity = launch();
        tap(openMorningPrayers(activity).findViewById(R.id.shareLibraryBtn));
        // The share button starts a chooser whose EXTRA_INTENT holds the actual ACTION_SEND
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the library title, a newline, then the library's link.
        assertEquals("Утренние молитвы\nhttps://media-library.example/inapp/content/2/10",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void coverTapOpensThePreview() {
        AppActivity activity = launch();
        tap(openMorningPrayers(activity).findViewById(R.id.library_picture));
        // The preview is looked up by the tag it is shown under, and its dialog must be showing.
        ImagePreviewDialog preview = (ImagePreviewDialog) activity.getSupportFragmentManager().findFragmentByTag("ImagePreviewDialog");
        assertNotNull(preview);
        assertTrue(preview.getDialog().isShowing());
        assertNotNull(preview.getView().findViewById(R.id.preview_image));
    }

    @Test
    public void continuousPlaybackTogglesAndPersists() {
        AppActivity activity = launch();
        // Library 10 plays on by default: turning it off needs no confirmation, turning it on does.
        ToggleImageButton toggle = openMorningPrayers(activity).findViewById(R.id.is_continuous_playback);
        Library library = LibraryRepository.getInstance().getLibraryById(10L);
        // Library 10 starts with continuous playback on.
        assertTrue(toggle.isChecked());
        touch(toggle);
        // refresh reloads the library, so the assertion reads the stored value and not a cached
        // field.
        library.refresh();
        assertFalse(toggle.isChecked());
        assertFalse(library.getIsContinuousPlayback());

        touch(toggle);
        // Turning it back on shows a confirmation dialog; only its positive button applies the
        // change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
        library.refresh();
        assertTrue(toggle.isChecked());
        assertTrue(library.getIsContinuousPlayback());

        // A toggle made in code starts unchecked and flips on a tap.
        ToggleImageButton made = new ToggleImageButton(activity);
        touch(made);
        assertTrue(made.isChecked());
    }

    @Test
    public void onlySavedSwitchWithATextOpenFiltersTheListsAndOffBringsThemBack() {
        AppActivity activity = launch();
        tap(row(openMorningPrayers(activity), "Молитва Господня"));
        assertTrue(content(activity) instanceof PrayerTextFragment);
        DrawerLayout drawer = activity.findViewById(R.id.app_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        // The saved-only switch is flipped while the prayer text is showing.
        tap(activity.findViewById(R.id.switcher_saved_audio));
        drawer.closeDrawer(GravityCompat.START, false);
        // Nothing is saved: the queue holds only its placeholder, which the text screen now shows.
        assertEquals(-1L, (long) AudioConnector.getService().getCurrentPrayer().getId());
        activity.onBackPressed();
        // The text screen then shows the no_audio string in place of the prayer.
        AppHost.idleUntil(() -> texts(content(activity).getView()).contains(activity.getString(R.string.no_audio)));
        activity.onBackPressed();
        AppHost.idle(1000);
        // With the filter on, the home list has no rows at all.
        assertEquals(0, list(content(activity)).getChildCount());

        drawer.openDrawer(GravityCompat.START, false);
        tap(activity.findViewById(R.id.switcher_saved_audio));
        // Turning the switch off again brings back all three libraries; the drawer is left open
        // here.
        assertEquals(3, rows(activity, LibraryFragment.class, 3).getChildCount());
    }

    @Test
    public void allInOneHomeIsTheRubricGridAndARubricOpensItsLibraries() {
        AppActivity activity = launchAllInOne();
        // In the all-in-one build the first screen carries the media store title.
        assertEquals(activity.getString(R.string.top_tab_layout_media_store), title(activity));

        // The row is coloured as its rubric is, and the colour stays with that row.
        View rubric = row(rows(activity, RubricGridFragment.class, 1), "Молитвослов");
        GradientDrawable background = (GradientDrawable) rubric.findViewById(R.id.holder_background).getBackground();
        // The row background takes the colour stored for rubric 2.
        assertEquals((int) LibraryRepository.getInstance().getRubricById(2L).getBackgroundColor(), background.getColor().getDefaultColor());
        // A drawable freshly loaded from holder_corners_white is still white, so colouring the
        // row's background did not affect other drawables from that resource.
        GradientDrawable fresh = (GradientDrawable) ContextCompat.getDrawable(activity, R.drawable.holder_corners_white);
        assertEquals(activity.getColor(R.color.white), fresh.getColor().getDefaultColor());

        tap(rubric);
        RecyclerView libraries = rows(activity, LibraryFragment.class, 3);
        assertEquals("Молитвослов", title(activity));
        // The rubric's screen lists the same three libraries as the single-build home screen,
        // under the rubric's title.
        assertTrue(texts(libraries).containsAll(Arrays.asList("Утренние молитвы", "Богородичные песнопения", "Символ веры")));
    }
}
