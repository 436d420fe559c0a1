/*
 * Robolectric tests start the app through AppHost and feed it links in two ways: a simulated push
 * tap, which returns whatever intent the app started, or a hand-built intent with a type query
 * delivered to the running activity. Each test then checks the screen, dialog or activity that
 * results. The tests also cover the trebs dialog, which shows only on the first tap, and the rate
 * prompt that follows completed tracks. Each test stores its controller in one shared field, and
 * tearDown hands that controller to AppHost.finish.
 */
package ru.calrerel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.onesignal.OneSignal;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.fragments.FavoritesFragment;
import ru.calrerel.library.fragments.LibraryFragment;
import ru.calrerel.library.fragments.PrayerListFragment;
import ru.calrerel.library.fragments.LibraryPrayerListFragment;
import ru.calrerel.library.fragments.PrayerTextFragment;
import ru.calrerel.library.fragments.SearchFragment;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.wrappers.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static final String LINK = "https://media-library.example/inapp/";
    private ActivityController<AppActivity> controller;

    /** Ends this test's activity and service, so the next test's app does not reach them. */
    @After
    public void tearDown() {
        // Tests that never launch the app, such as unknownTypeOpensNothing, leave the controller
        // null, so there is nothing to finish.
        if (controller == null) {
            return;
        }
        AppHost.finish(controller);
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The user taps a push whose additional data carries the url; returns what the app started. */
    private static Intent tapPush(String url, String launchUrl) throws JSONException {
        // A null url gives additional data with no url key, so the push carries only its title and
        // message; pushLinkParsing checks that this still opens AppActivity with no data.
        JSONObject data = url != null ? new JSONObject().put("url", url) : new JSONObject();
        assertTrue(OneSignal.simulateOpened("Праздник", "Новая запись", data, launchUrl));
        // Robolectric returns null here when the tap started nothing, and several tests assert
        // exactly that.
        return app().getNextStartedActivity();
    }

    private Fragment content() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.app_content);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void deliver(Intent intent) {
        // newIntent hands the intent to the already running activity, and the 300 ms of looper
        // time lets its fragment or dialog transactions run before the checks.
        controller.newIntent(intent);
        AppHost.idle(300);
    }

    @Test
    public void contentLinkOpensThePrayerText() throws Exception {
        controller = AppHost.launch();
        // The first launch fills the database. The activity is then destroyed, so the push intent
        // arrives as the launch intent of a fresh activity rather than through newIntent.
        controller.pause().stop().destroy();

        Intent intent = tapPush(LINK + "content/2/10/1001", null);
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        AppHost.idle(500);
        PrayerTextFragment text = (PrayerTextFragment) content();
        // The path segments 2/10/1001 are read as category, collection and element, so the element
        // 1001 becomes the PRAYER_ID argument.
        assertEquals(1001L, text.getArguments().getLong("PRAYER_ID"));
        WebView page = text.getView().findViewById(R.id.prayer_web_view);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Молитва мытаря"));
    }

    @Test
    public void badLinkOpensTheAppWithTitleAndMessage() throws Exception {
        controller = AppHost.launch();
        Intent intent = tapPush("not a link", null);
        // Text that is not a link still opens AppActivity, but with no data. The push title and
        // message then appear in an alert.
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getData());
        deliver(intent);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Праздник", shadowOf(shown).getTitle().toString());
        assertEquals("Новая запись", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void aboutLinkShowsThePageFromTheServer() throws Exception {
        controller = AppHost.launch();
        deliver(tapPush(LINK + "about", null));
        WebView page = dialog("AboutDialog").getView().findViewById(R.id.content);
        AppHost.idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Молитвослов: тексты молитв с аудиозаписями."));
        // A link that no app opens, such as an in-page anchor, is not followed.
        app().checkActivities(true);
        // With activity checks on, starting an intent that nothing resolves would throw, so this
        // call must return true without such a start escaping from it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "about:blank#top"));
    }

    @Test
    public void unknownTypeOpensNothing() throws Exception {
        // No launch is needed: a push whose path type is unknown starts no activity at all.
        assertNull(tapPush(LINK + "news/5", null));
    }

    @Test
    public void trebsShowsItsDialogOnceThenItsPage() {
        controller = AppHost.launch();
        RecyclerView drawer = controller.get().findViewById(R.id.app_navigation);
        // The trebs button sits in the drawer's last item, and scrolling there lays that row out
        // so the loop below can find it. The loop keeps the last row that has the button.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        AppHost.idle(100);
        View trebs = null;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View button = drawer.getChildAt(i).findViewById(R.id.trebs_btn);
            trebs = button != null ? button : trebs;
        }
        trebs.performClick();
        AppHost.idle(300);
        // The first tap only shows TrebsDialog. Clicking the dialog's content starts TrebsActivity
        // and clears the tooltip flag.
        assertNull(app().getNextStartedActivity());
        dialog("TrebsDialog").getView().findViewById(R.id.content).performClick();
        assertEquals(TrebsActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPreferences.isShowTrebsTooltip());

        trebs.performClick();
        AppHost.idle(300);
        Intent page = app().getNextStartedActivity();
        // After the first visit the tap goes straight to the page, with no dialog.
        assertNull(dialog("TrebsDialog"));
        TrebsActivity activity = Robolectric.buildActivity(TrebsActivity.class, page).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals("https://zapiski.elitsy.ru?partner=audiolitera", shadowOf(web).getLastLoadedUrl());

        // Sharing a page deeper in the site keeps its path.
        web.loadUrl("https://zapiski.elitsy.ru/zapiski/new?partner=audiolitera");
        // The share item starts a chooser whose EXTRA_INTENT carries the page's current url, not
        // the url the activity opened with.
        shadowOf(activity).clickMenuItem(R.id.action_trebs_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://zapiski.elitsy.ru/zapiski/new?partner=audiolitera", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Plays the prayer's recording from shortly before its end to its end. */
    private static void completeTrack(Prayer prayer) {
        AudioService service = AudioConnector.getService();
        // Playback starts 0.1 before the recording's end, in the units getAudioDuration uses, so
        // it completes almost at once.
        service.playAtPosition(prayer, prayer.getAudioDuration() - 0.1);
        AppHost.idleUntil(() -> service.getPlaybackStatus(prayer).getTag() == 3);
        // The extra 300 ms lets the completion handling finish before the check that playback has
        // stopped.
        AppHost.idle(300);
        assertFalse(service.isPlaying());
    }

    @Test
    public void ratePromptAfterTenCompletedTracksUntilLiked() {
        controller = AppHost.launch();
        Prayer prayer = LibraryRepository.getInstance().getPrayerById(1002L);
        // Library 10 plays on to the next prayer; the event that toggles it stops that.
        EventBus.getDefault().post(new MessageEvent(40, prayer.getLibrary()));
        // Ten completions in a row raise the play counter without showing any dialog.
        for (int i = 0; i < 10; i++) {
            completeTrack(prayer);
        }
        // The service checks its counter before counting the track: ten counted, the next completion asks.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        completeTrack(prayer);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(AppPreferences.isAppAlreadyLiked());
        // The positive button marks the app as liked and opens the market details page for the
        // app's package.
        assertEquals(Uri.parse("market://details?id=ru.calrerel.allinone.preaching"), app().getNextStartedActivity().getData());

        // Liked: the counter at its next multiple of ten (twenty counted) asks no more.
        ShadowAlertDialog.reset();
        AppPreferences.setPlayCount(20);
        completeTrack(prayer);
        // The counter moving from 20 to 21 shows the track was counted, while the liked flag kept
        // the prompt away.
        assertEquals(21, AppPreferences.getPlayCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pushLinkParsing() throws Exception {
        controller = AppHost.launch();
        // Traced: the www host and the upper-case CONTENT are both accepted. The segments
        // 2/10/1001/5 fill categoryId, collectionId, elementId and wordNum, the extra segment 9 is
        // dropped, and the utm query is kept.
        Intent content = tapPush("https://www.media-library.example/inapp/CONTENT/2/10/1001/5/9?utm=push", null);
        assertEquals("https://media-library.example/?type=content&categoryId=2&collectionId=10&elementId=1001&wordNum=5&utm=push",
                content.getDataString());
        assertEquals("Праздник", content.getStringExtra("TITLE"));
        assertEquals("Новая запись", content.getStringExtra("MESSAGE"));
        // Doubled and trailing slashes still yield the favorites type.
        assertEquals("https://media-library.example/?type=favorites", tapPush("https://media-library.example//inapp//favorites/", null).getDataString());
        // Paths outside the inapp prefix, an inapp path with no type, and other hosts all start
        // nothing.
        assertNull(tapPush("https://media-library.example/app/about", null));
        assertNull(tapPush(LINK, null));
        assertNull(tapPush("https://other.example/page", null));
        // For another host, a launch url turns the push into an ACTION_VIEW of that launch url.
        Intent view = tapPush("https://other.example/page", "https://other.example/launch");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/launch", view.getDataString());
        Intent noUrl = tapPush(null, null);
        assertNull(noUrl.getData());
        assertEquals("Праздник", noUrl.getStringExtra("TITLE"));
    }

    @Test
    public void appActivityOpensEachLinkType() {
        controller = AppHost.launch();
        // A categoryId alone opens LibraryFragment, with that id as RUBRIC_ID.
        deliver(link("content&categoryId=2"));
        assertEquals(2L, content().getArguments().getLong("RUBRIC_ID"));
        assertTrue(content() instanceof LibraryFragment);
        // A non-numeric elementId falls back to the collection's prayer list.
        deliver(link("content&categoryId=2&collectionId=10&elementId=x"));
        assertTrue(content() instanceof LibraryPrayerListFragment);
        // A numeric element together with wordNum opens the text with PLAY_FROM_WORD_INDEX set to
        // 3.
        deliver(link("content&categoryId=2&collectionId=10&elementId=1001&wordNum=3"));
        assertEquals(3, content().getArguments().getInt("PLAY_FROM_WORD_INDEX"));
        deliver(link("favorites"));
        assertTrue(content() instanceof FavoritesFragment);
        deliver(link("recomendations"));
        assertTrue(content() instanceof PrayerListFragment);
        deliver(link("search"));
        Fragment search = controller.get().getSupportFragmentManager().findFragmentById(R.id.app_search_container);
        assertTrue(search instanceof SearchFragment);
        // The search type selects pager page 1, and searchname selects page 0.
        assertEquals(1, ((ViewPager) search.getView().findViewById(R.id.view_pager)).getCurrentItem());
        deliver(link("searchname"));
        assertEquals(0, ((ViewPager) search.getView().findViewById(R.id.view_pager)).getCurrentItem());
        // Each of the three types adds its own dialog, and all three are still added afterwards.
        for (String type : new String[]{"settings", "subscribe", "unsubscribe"}) {
            deliver(link(type));
        }
        assertTrue(dialog("SettingsDialog").isAdded() && dialog("SubscribeDialog").isAdded() && dialog("CancelSubscriptionDialog").isAdded());
        deliver(link("elitsy"));
        assertEquals(TrebsActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds the same type-query data form that pushLinkParsing expects from a push, addressed to
     * AppActivity, so each type can be tested without the push step.
     */
    private static Intent link(String query) {
        return new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
                .setData(Uri.parse("https://media-library.example/?type=" + query));
    }
}
