/*
 * Robolectric tests of the search screen that opens when the toolbar's search item expands, with a
 * names tab, a global tab at index 1 and a local tab at index 2. Queries are typed into the
 * toolbar SearchView, results are read from the page's RecyclerView as the visible texts of each
 * row, and rows are tapped as a user would. Hits open library lists or the prayer text, whose page
 * is then played through PrayerTextTest's `finishPage` and `call`. Global search goes to the
 * content server whose URL sits in the "content.server" system property, and the last test points
 * it at a stopped server to reach the failure state.
 */
package ru.calrerel.library.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.AppHost;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.repository.LibraryRepository;

/** Issue 9: the search screen's three kinds, shown from the toolbar search as AppActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set by launch, which every test calls before anything else, so tearDown can finish it
     * unconditionally.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @After
    public void tearDown() {
        AppHost.finish(controller);
    }

    private void launch() {
        controller = AppHost.launch();
        activity = controller.get();
    }

    /** Expands the toolbar search, which shows the search screen. */
    private void openSearch() {
        // Expanding the action view is what shows the search screen; the idle lets its pages
        // attach.
        activity.getToolbar().getMenu().findItem(R.id.app_search).expandActionView();
        AppHost.idle(200);
    }

    /**
     * Sets the text without submitting, so the pages react to the text change alone.
     */
    private void query(String text) {
        MenuItem item = activity.getToolbar().getMenu().findItem(R.id.app_search);
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    /**
     * Returns the first fragment of the type among those the activity's manager holds directly,
     * failing the test when none is there.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type);
    }

    /** The visible rows, each as its shown texts joined by " / ". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * Flattens a row depth-first, so a library row reads "Утренние молитвы / 3 записи"; hidden
     * TextViews count as empty, and views that are neither TextView nor ViewGroup add nothing.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                // The separator goes only between non-empty pieces, so hidden texts leave no
                // doubled " / ".
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " / " : "").append(t);
            }
        }
        return sb.toString();
    }

    /**
     * Taps the first laid-out row whose flattened text starts with the prefix, failing with the
     * rows seen if none does.
     */
    private static void click(RecyclerView list, String rowStart) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).startsWith(rowStart)) {
                // A sticky-header holder wraps its row in a frame: the tap lands on the row inside.
                View row = list.getChildAt(i);
                // Descends through first children until it reaches the view holding the click
                // listener.
                while (!row.hasOnClickListeners()) {
                    row = ((ViewGroup) row).getChildAt(0);
                }
                row.performClick();
                AppHost.idle(200);
                return;
            }
        }
        throw new AssertionError("no row " + rowStart + " in " + rows(list));
    }

    /**
     * A page's list becomes visible once results are shown; the extra 100 ms lets the rows lay
     * out.
     */
    private RecyclerView shown(Class<? extends SearchPageFragment> type) {
        RecyclerView list = page(type).getView().findViewById(R.id.recyclerView);
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        AppHost.idle(100);
        return list;
    }

    /**
     * The TabLayout's first child holds the tab views, so index picks a tab, with 1 the global and
     * 2 the local one.
     */
    private void clickTab(int index) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(index).performClick();
        AppHost.idle(100);
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
    }

    @Test
    public void namesQueryListsLibrariesAndPrayersAndHitOpensThem() {
        launch();
        openSearch();
        query("мол");
        RecyclerView list = shown(NamesSearchFragment.class);
        // The names tab lists a libraries header, libraries with their record count, a tracks
        // header and prayers with their library.
        assertEquals(Arrays.asList("Сборники", "Утренние молитвы / 3 записи", "Треки", "Молитва мытаря / Утренние молитвы"),
                rows(list).subList(0, 4));
        click(list, "Утренние молитвы");
        // A library hit opens that library's prayer list in the content area.
        assertEquals("Утренние молитвы", ((LibraryPrayerListFragment) content()).getListTitle());

        openSearch();
        query("мытар");
        click(shown(NamesSearchFragment.class), "Молитва мытаря");
        assertTrue(content() instanceof PrayerTextFragment);
        assertEquals("Молитва мытаря", activity.getSupportActionBar().getTitle());
        // Opening a prayer from search hides the search container.
        assertEquals(View.GONE, activity.findViewById(R.id.app_search_container).getVisibility());
    }

    @Test
    public void globalQueryListsServerHitsAndHitOpensTextAtTheWord() {
        launch();
        openSearch();
        clickTab(1);
        query("помилуй");
        RecyclerView list = shown(GlobalSearchFragment.class);
        assertEquals(Arrays.asList("Утренние молитвы", "Молитва мытаря / буди мне грешному. Господи, помилуй.",
                "Молитва Иисусова / Иисусе Христе, Сыне Божий, помилуй мя грешнаго."), rows(list));

        click(list, "Молитва мытаря");
        WebView webView = content().getView().findViewById(R.id.prayer_web_view);
        PrayerTextTest.finishPage(webView);
        // Once the page finishes, the app selects word 7, the word of the server hit.
        assertEquals("javascript:selectWord(7,false)", shadowOf(webView).getLastLoadedUrl());
        // The page answers getContexts("помилуй") with its matches; the first is selected.
        PrayerTextTest.call(webView, "Android", "onGetContextsResults", "помилуй", "[{\"index\": 7, \"direction\": 1, \"context\": \"Господи, помилуй\"}]", "true");
        AppHost.idle(100);
        // The script carries the query, the match's word index 7 and its direction 1.
        assertEquals("javascript:selectSearchString(\"помилуй\",7,1);", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void localQueryInOpenTextListsMatchesAndHitSelectsIt() {
        launch();
        // Event 3 opens prayer 1001's text directly, without going through the lists.
        EventBus.getDefault().post(new MessageEvent(3, LibraryRepository.getInstance().getPrayerById(1001L)));
        AppHost.idle(200);
        WebView webView = content().getView().findViewById(R.id.prayer_web_view);
        PrayerTextTest.finishPage(webView);

        openSearch();
        query("помилуй");
        RecyclerView list = shown(LocalSearchFragment.class);
        assertEquals(Arrays.asList("Молитва мытаря Боже, милостив буди мне грешному. Господи, помилуй"), rows(list));
        // The toolbar subtitle reports the match count, 1 here.
        assertEquals(activity.getString(R.string.app_search_count, 1), activity.getToolbar().getSubtitle());
        click(list, "Молитва");
        // Tapping the match selects it in the page and closes the search container.
        assertEquals("javascript:selectSearchString(\"помилуй\",7,1);", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.app_search_container).getVisibility());
    }

    @Test
    public void localQueryAfterThePlayerMovedOnSearchesTheNewText() {
        launch();
        EventBus.getDefault().post(new MessageEvent(3, LibraryRepository.getInstance().getPrayerById(1001L)));
        AppHost.idle(200);
        PrayerTextTest.finishPage(content().getView().findViewById(R.id.prayer_web_view));
        openSearch();
        query("помилуй");
        // The text that is open has one match for the query.
        assertEquals(1, rows(shown(LocalSearchFragment.class)).size());

        // The next track's text replaces the open one while the search stays open.
        AudioConnector.getService().playNext();
        AppHost.idle(200);
        assertEquals("Молитва Иисусова", activity.getSupportActionBar().getTitle());
        // A new query in the open search searches the newly loaded text.
        query("сыне");
        RecyclerView list = shown(LocalSearchFragment.class);
        assertTrue(rows(list).toString(), rows(list).get(0).contains("Сыне Божий"));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void localQuerySearchesTheOpenTextsPrayerNotThePlayersOne() {
        launch();
        AppHost.tapRow(activity, "Утренние молитвы");
        AppHost.tapRow(activity, "Молитва Господня");
        PrayerTextTest.finishPage(content().getView().findViewById(R.id.prayer_web_view));
        // The text opened is "Молитва Господня" while the player still holds "Молитва мытаря".
        assertEquals("Молитва мытаря", AudioConnector.getService().getCurrentPrayer().getTitle());

        openSearch();
        clickTab(2);
        query("нам");
        RecyclerView list = shown(LocalSearchFragment.class);
        assertTrue(rows(list).toString(), rows(list).get(0).contains("даждь нам днесь"));
        // Tapping a local hit keeps the opened text rather than switching to the player's prayer.
        click(list, rows(list).get(0));
        assertEquals("Молитва Господня", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void localTabWithoutOpenTextOffersToOpenTheCurrentPrayer() {
        launch();
        openSearch();
        // Read before the tab click, since the offer names the player's current prayer.
        String title = AudioConnector.getService().getCurrentPrayer().getTitle();
        clickTab(2);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.search_local_not_opened_content, title), shadowOf(offer).getMessage());
        // Declining the offer leaves the tab bar on position 1, not the local tab.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(1, tabs.getSelectedTabPosition());

        clickTab(2);
        // Accepting opens the player's prayer and keeps the local tab selected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(200);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertTrue(content() instanceof PrayerTextFragment);
        assertEquals(title, activity.getSupportActionBar().getTitle());
    }

    @Test
    public void globalSearchDebounceMoreEmptyAndFailure() throws Exception {
        launch();
        openSearch();
        clickTab(1);
        GlobalSearchFragment global = page(GlobalSearchFragment.class);
        RecyclerView list = global.getView().findViewById(R.id.recyclerView);
        // Typing within the 3 s wait reuses the pending timer, which searches the latest text.
        query("молитв");
        // 500 ms into the wait the list is still hidden and the loader shows.
        AppHost.idle(500);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, global.getView().findViewById(R.id.progress_loader_container).getVisibility());
        query("помилуй");
        // Only the results for the latest text, "помилуй", appear: the three rows of the global
        // search test.
        shown(GlobalSearchFragment.class);
        assertEquals(3, rows(list).size());

        // "more" loads the rest of that library's hits in place of itself.
        query("молитв");
        shown(GlobalSearchFragment.class);
        // The fourth row offers one more hit from that library.
        assertEquals("Показать ещё 1 результат", rows(list).get(3));
        click(list, "Показать ещё");
        // The "more" row is replaced by the extra hit, keeping four rows.
        AppHost.idleUntil(() -> rows(list).size() == 4 && rows(list).get(3).startsWith("Молитва Господня"));

        // An empty query searches nothing.
        query("");
        TextView message = global.getView().findViewById(R.id.error_message);
        assertEquals(View.GONE, list.getVisibility());
        // The page asks for input instead of showing results.
        assertEquals(activity.getString(R.string.common_please_enter), message.getText().toString());

        // With the server unreachable the page shows the failure state.
        MenuItem search = activity.getToolbar().getMenu().findItem(R.id.app_search);
        // Collapsed before the address changes and reopened after it, so the new search goes to
        // the new address.
        search.collapseActionView();
        // A server started and stopped at once gives a URL with nothing listening behind it.
        ContentServer gone = ContentServer.start(0);
        gone.stop();
        // The app reads the content server address from this system property.
        System.setProperty("content.server", gone.url());
        try {
            openSearch();
            clickTab(1);
            query("помилуй");
            TextView failure = page(GlobalSearchFragment.class).getView().findViewById(R.id.error_message);
            AppHost.idleUntil(() -> failure.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.message_error_no_internet), failure.getText().toString());
        } finally {
            // Restores the live server's URL even when the assertions fail, so later tests reach
            // it.
            System.setProperty("content.server", AppHost.server().url());
        }
    }
}
