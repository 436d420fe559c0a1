/*
 * Robolectric tests of the prayer text reader inside a launched AppActivity, playing the WebView
 * page's side by hand. Posted row events or taps open the text fragment, and the tests read what
 * the app loaded from the WebView's shadow: the page data and the last javascript: URL. `call`
 * invokes the page's bridge methods by reflection, and `finishPage` and `selectAndTap` use it to
 * simulate a page load and a text selection. Audio runs through AudioConnector's service, whose
 * position advances only as `AppHost.idle` moves the looper clock. A test's launched activity
 * lives in `controller` and `activity` until tearDown, and `events` gathers MessageEvents only
 * while this instance is registered on the bus.
 */
package ru.calrerel.library.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.AppHost;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.PositionPair;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.widgets.CalrerelWebView;
import ru.calrerel.library.wrappers.AppPreferences;
import ru.calrerel.library.wrappers.PrayerTextWrapper;

/** Issue 7: the prayer text reader. The page's JavaScript does not run here: the tests answer its Android and CustomWebView bridges. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTextTest {

    /**
     * Null until a helper or test launches the app; wordTimeSearchRules never launches one, so it
     * stays null there.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    /**
     * Filled by onEvent, which receives posts only between the register and unregister calls in
     * wordTimeSearchRules.
     */
    private final List<MessageEvent> events = new ArrayList<>();

    @After
    public void tearDown() {
        // Skips finishing when no activity was launched, as in wordTimeSearchRules.
        if (controller != null) {
            AppHost.finish(controller);
        }
    }

    /**
     * Called by EventBus with the default thread mode, so each event is recorded on the thread
     * that posted it.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    /** Taps the prayer's row (event 3) in a launched app. */
    private void tapPrayer(long prayerId) {
        // Only the first tap launches the app. Later taps reuse the same activity, so a second
        // prayer opens in the screen already shown, which the tablet test relies on.
        if (controller == null) {
            controller = AppHost.launch();
            activity = controller.get();
        }
        EventBus.getDefault().post(new MessageEvent(3, prayer(prayerId)));
        // Gives the posted event and the fragment change it causes 200 ms of looper time to finish
        // before callers look up views.
        AppHost.idle(200);
    }

    private WebView openText(long prayerId) {
        tapPrayer(prayerId);
        // Assumes the content fragment holds a prayer_web_view, so callers pass only prayers that
        // have text.
        return activity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView().findViewById(R.id.prayer_web_view);
    }

    private static Prayer prayer(long id) {
        // Reads the prayer from the repository on every call, so flags the downloader changes,
        // such as getIsHighlighted, show on the next read.
        return LibraryRepository.getInstance().getPrayerById(id);
    }

    /** What the page does once loaded: onPageFinished asks for its markup, which it hands to Android.processHTML. */
    static void finishPage(WebView webView) {
        // Uses the client the app registered on the WebView; the URL argument is not compared, and
        // this must run before the markup is handed back.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "blarg://ignored");
        // The markup returned is the data the app itself last loaded, wrapped in head tags as the
        // page's answer.
        call(webView, "Android", "processHTML", "<head>" + shadowOf(webView).getLastLoadDataWithBaseURL().data + "</head>");
        // Lets the app's handling of the markup run, which shows the page and applies the stored
        // font size.
        AppHost.idle(100);
    }

    /** Calls a @JavascriptInterface method of the bridge the page knows under the given name. */
    static void call(WebView webView, String bridge, String method, String... args) {
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        try {
            // Invokes every declared method with this name, passing the strings as the argument
            // array, so the number of strings must match the method's parameters.
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    // The bridge object's class need not be public, so access is forced before
                    // invoking.
                    m.setAccessible(true);
                    m.invoke(target, (Object[]) args);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Wraps reflection failures, including an exception thrown inside the bridge method,
            // so the test fails without checked exceptions leaking out.
            throw new AssertionError(e);
        }
    }

    /**
     * Selects text the way WebView does (a floating action mode), taps the menu item AppActivity gave
     * it and answers the page's getSelectionText() request; returns the script the answer leads to.
     */
    private static String selectAndTap(WebView webView, int itemId, String selectedText) {
        // A minimal callback that adds one "Copy" item so the floating mode opens with a menu; the
        // items tapped come from the app's handling of the action mode.
        ActionMode mode = webView.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return menu.add("Copy") != null; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        // Triggers the app's handler for the given item id as if tapped; flag 0 requests no
        // special behavior.
        mode.getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle(100);
        // The app asks the page for the selection by loading a script that calls onGetSelection
        // with a numeric request id; the group captures that id so the answer can echo it.
        Matcher request = Pattern.compile("onGetSelection\\(\"(\\d+)\",getSelectionText\\(\\)\\)")
                .matcher(shadowOf(webView).getLastLoadedUrl());
        assertTrue(request.find());
        // Answers as the page would, with the same request id and the chosen text.
        call(webView, "CustomWebView", "onGetSelection", request.group(1), selectedText);
        AppHost.idle(100);
        // The script the app loads in reaction to the answer, for example the request for a word
        // index.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the looper with its clock until the prayer plays (the stand-in player moves with that clock). */
    private static void idleUntilPlaying(Prayer prayer) {
        AudioService service = AudioConnector.getService();
        // At most 200 rounds of 50 ms, 10 s of clock in all, stopping as soon as the status tag
        // reaches 3.
        for (int i = 0; i < 200 && service.getPlaybackStatus(prayer).getTag() != 3; i++) {
            AppHost.idle(50);
        }
        // Repeats the check after the loop so a player that never starts fails here, not later.
        assertEquals(3, service.getPlaybackStatus(prayer).getTag());
    }

    /** The word start times (ms) of the page's "var aData = Array(...)". */
    private static long[] timeline(WebView webView) {
        // The greedy group runs to the last closing parenthesis on that line, so the page must not
        // have another one after the array on the same line.
        Matcher array = Pattern.compile("var aData = Array\\((.*)\\)").matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(array.find());
        // Each comma-separated entry is parsed as a long; the bundled page gives only numbers.
        return Arrays.stream(array.group(1).split(",")).mapToLong(Long::parseLong).toArray();
    }

    /**
     * Gives the selectWord script the app should load at a player position in seconds, by the same
     * rule wordTimeSearchRules checks.
     */
    private static String wordScriptAt(long[] timeline, double seconds) {
        int word = 0;
        // For timeline 0,500,1200,1800 and 0.7 s: 500 <= 700 moves to word 1, 1200 > 700 stops
        // there, so selectWord(1,false).
        while (word + 1 < timeline.length && timeline[word + 1] <= seconds * 1000) {
            word++;
        }
        return "javascript:selectWord(" + word + ",false)";
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void tappingPrayerWithTextOpensItsPage() {
        // Set before launch so the page is built with font type 1 and size 50, which the font path
        // and the setFontsize(50) script below show.
        AppPreferences.setPrayerFontType(1);
        AppPreferences.setPrayerTextFontSize(50);
        controller = AppHost.launch();
        activity = controller.get();
        AppHost.tapRow(activity, "Утренние молитвы");
        AppHost.tapRow(activity, "Молитва мытаря");
        WebView webView = activity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView().findViewById(R.id.prayer_web_view);

        assertEquals("Молитва мытаря", activity.getSupportActionBar().getTitle());
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("src: url(\"file:///android_asset/fonts/OpenSans_Regular.ttf\")"));
        assertTrue(page.contains("function selectWord(wn, b)"));
        // The word timeline opens with two zero start times.
        assertTrue(page.contains("var aData = Array(0,0,"));
        assertTrue(page.contains("<a id=\"w4\">мне</a>"));
        // The page stays hidden until it has loaded and reported back.
        assertEquals(View.INVISIBLE, webView.getVisibility());

        finishPage(webView);
        assertEquals("javascript:window.Android.onChangeFontSize(setFontsize(50))", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Once the app has downloaded the server's text, that file is shown instead of the bundled one.
        PrayerDownloader.getInstance().updatePrayerText(activity, prayer(1001));
        // Waits for the repository's highlighted flag, which the test takes as the download having
        // finished.
        AppHost.idleUntil(() -> prayer(1001).getIsHighlighted());
        // Reopens the same prayer in the already launched activity so the downloaded text is
        // loaded.
        webView = openText(1001);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Евангелие от Луки"));
    }

    @Test
    public void spokenWordIsSelectedWhileAudioPlays() {
        WebView webView = openText(1001);
        finishPage(webView);
        long[] timeline = timeline(webView);
        AudioService service = AudioConnector.getService();
        // Starts 1.2 s in, so the first selected word is past the start of the timeline.
        service.playAtPosition(prayer(1001), 1.2);
        idleUntilPlaying(prayer(1001));

        // With the clock held, the next progress report selects the word at the player's position.
        AppHost.idleUntil(() -> wordScriptAt(timeline, service.getPosition()).equals(shadowOf(webView).getLastLoadedUrl()));
        String first = shadowOf(webView).getLastLoadedUrl();
        // Advances the clock by 600 ms so the player reaches a later word and a different script
        // is expected.
        AppHost.idle(600);
        AppHost.idleUntil(() -> wordScriptAt(timeline, service.getPosition()).equals(shadowOf(webView).getLastLoadedUrl()));
        assertFalse(first.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void playFromHereStartsPlaybackAtTheWordsTime() {
        WebView webView = openText(1001);
        finishPage(webView);

        // The returned script asks the page for the index of the selected word.
        String script = selectAndTap(webView, R.id.menu_play_from_position, "мне");
        assertEquals("javascript:window.Android.onPlayFromSelection(getWordIndexByUserSelection());", script);
        // Answers as the page with word index 4, the "мне" word anchored w4 in the first test.
        call(webView, "Android", "onPlayFromSelection", "4");
        idleUntilPlaying(prayer(1001));
        PositionPair start = (PositionPair) AudioConnector.getService().getPlaybackStatus(prayer(1001)).getValue();
        // The play start in seconds equals word 4's start time in ms divided by 1000, within 1 ms.
        assertEquals(timeline(webView)[4] / 1000.0, start.getFirst(), 0.001);
    }

    @Test
    public void copyAndShareOfSelection() {
        WebView webView = openText(1001);
        finishPage(webView);
        selectAndTap(webView, R.id.menu_copy, "мне");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is exactly the selection the page returned.
        assertEquals("мне", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Share builds the text and a link in the deep-link form MediatekaApplication parses.
        String script = selectAndTap(webView, R.id.menu_share_prayer, "мне грешному");
        assertEquals("javascript:window.Android.onGetIndexFromSelection(\"мне грешному\",getWordIndexByUserSelection());", script);
        // The page's answer repeats the text and adds word index 4, which the share link ends with
        // after the prayer id.
        call(webView, "Android", "onGetIndexFromSelection", "мне грешному", "4");
        AppHost.idle(100);

        // The app starts a chooser whose EXTRA_INTENT carries the share intent with the text and
        // link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("мне грешному\nhttps://media-library.example/inapp/content/2/10/1001/4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "sw800dp-land")
    public void fullScreenToggleHidesAndRestoresListPaneOnTablet() {
        tapPrayer(1001);
        // The sw800dp-land qualifier makes the content a TabletPrayerFragment, which holds both
        // the list pane and the text.
        TabletPrayerFragment tablet = (TabletPrayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        View listPane = tablet.getView().findViewById(R.id.prayers);
        Menu menu = activity.getToolbar().getMenu();

        // The full-screen item toggles: the first tap hides the list pane and the second shows it
        // again.
        menu.performIdentifierAction(R.id.menu_full_screen, 0);
        AppHost.idle(100);
        assertEquals(View.GONE, listPane.getVisibility());
        menu.performIdentifierAction(R.id.menu_full_screen, 0);
        AppHost.idle(100);
        assertEquals(View.VISIBLE, listPane.getVisibility());

        // Another prayer opens in the same split screen, swapping only the text pane.
        tapPrayer(1002);
        // Checks identity, so the split screen must be kept, not replaced by a new fragment.
        assertTrue(tablet == activity.getSupportFragmentManager().findFragmentById(R.id.app_content));
        assertEquals(Long.valueOf(1002), PrayerTextWrapper.getCurrentPrayer().getId());
    }

    @Test
    public void prayerWithoutTextDoesNotOpenPage() {
        tapPrayer(1103);
        // Prayer 1103 has no text, so the tap leaves some other fragment in the content area.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof PrayerTextFragment);

        // The players' "show text" (8) says there is none.
        EventBus.getDefault().post(new MessageEvent(8, prayer(1103)));
        AppHost.idle(100);
        assertEquals(activity.getString(R.string.app_no_text), ShadowToast.getTextOfLatestToast());
    }

    private static String selectAt(PrayerTextWrapper wrapper, WebView webView, int millis) {
        // Blanking the last URL first means a result of about:blank shows that selectWordFromTime
        // loaded no script.
        webView.loadUrl("about:blank");
        wrapper.selectWordFromTime(millis);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void wordTimeSearchRules() {
        // Builds the wrapper on a bare CalrerelWebView with no activity, so its rules are tested
        // without the app screens.
        CalrerelWebView webView = new CalrerelWebView(RuntimeEnvironment.getApplication(), null);
        PrayerTextWrapper wrapper = new PrayerTextWrapper(RuntimeEnvironment.getApplication(), webView);
        wrapper.load(new Prayer(1001L));
        // Without a timeline from the page, a time selects nothing.
        assertEquals("about:blank", selectAt(wrapper, webView, 700)); // the page has not reported in yet

        call(webView, "Android", "processHTML", "<script>var aData = Array(0,500,1200,1800)</script>");
        // Runs work the wrapper posted to the main looper while handling the markup.
        shadowOf(Looper.getMainLooper()).idle();
        // Word i is spoken from timeLine[i] until timeLine[i + 1].
        assertEquals("javascript:selectWord(1,false)", selectAt(wrapper, webView, 700));
        assertEquals("javascript:selectWord(0,false)", selectAt(wrapper, webView, 0));
        assertEquals("javascript:selectWord(2,false)", selectAt(wrapper, webView, 1799));
        // From the last start on the last word is selected, and the selected word is not sent again.
        assertEquals("javascript:selectWord(3,false)", selectAt(wrapper, webView, 1800));
        // 1900 ms still falls on word 3, which is already selected, so nothing is loaded.
        assertEquals("about:blank", selectAt(wrapper, webView, 1900));

        // A word timed -1 has no audio and is not shared; a time that is no number reads as 0.
        call(webView, "Android", "processHTML", "<script>var aData = Array(0,-1,x)</script>");
        EventBus.getDefault().register(this);
        // Index 1 is timed -1 and index 2 is timed 0, so only the second call posts a selection.
        call(webView, "Android", "onGetIndexFromSelection", "a", "1");
        call(webView, "Android", "onGetIndexFromSelection", "b", "2");
        // Indexes outside the timeline (-1 when no word is selected) share and play nothing.
        call(webView, "Android", "onGetIndexFromSelection", "c", "-1");
        // Index 3 is past the three-entry timeline, so nothing plays.
        call(webView, "Android", "onPlayFromSelection", "3");
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        // Exactly one event arrived, from the share of index 2.
        assertEquals(1, events.size());
        assertEquals(2, ((PrayerTextWrapper.WordSelection) events.get(0).value).wordIndex);
    }
}
