/*
 * Robolectric tests of the settings dialog, found under the fragment tag "SettingsDialog" and
 * opened from the drawer's settings row or the toolbar's font settings item. Text settings are
 * checked through the open page's WebView shadow, theme settings through the activity that the
 * controller holds after recreation, and all of them through the values stored in AppPreferences.
 * The storage tab reads free space from stats registered with Robolectric's ShadowStatFs.
 */
package ru.calrerel.library.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.AppHost;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.ThemeUtils;
import ru.calrerel.library.wrappers.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<AppActivity> controller;

    /**
     * Keeps the controller so tearDown can finish it and tests can read the recreated activity
     * from it.
     */
    private AppActivity launch() {
        controller = AppHost.launch();
        return controller.get();
    }

    /** Ends this test's activity and service, so the next test's app does not reach them. */
    @After
    public void tearDown() {
        AppHost.finish(controller);
    }

    /** Opens the settings dialog from the drawer's settings entry and returns its view. */
    private static View openSettingsFromDrawer(AppActivity activity) {
        // Clicks every laid-out drawer row whose title equals the settings label, then returns the
        // dialog's view.
        RecyclerView drawer = activity.findViewById(R.id.app_navigation);
        String title = activity.getString(R.string.settings_tab_setup);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView row = drawer.getChildAt(i).findViewById(R.id.title);
            if (row != null && title.contentEquals(row.getText())) {
                drawer.getChildAt(i).performClick();
            }
        }
        return settingsView(activity);
    }

    private static View settingsView(AppActivity activity) {
        // Waits 300 ms so the dialog is shown before it is looked up by tag; a missing dialog
        // fails the test.
        AppHost.idle(300);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsDialog");
        assertNotNull(dialog);
        return dialog.getView();
    }

    @Test
    public void textSettingsChangeTheOpenTextPage() {
        AppActivity activity = launch();
        // Event 3 opens prayer 1001's text so the settings have a page to act on.
        EventBus.getDefault().post(new MessageEvent(3, LibraryRepository.getInstance().getPrayerById(1001L)));
        AppHost.idle(500);
        WebView page = activity.findViewById(R.id.prayer_web_view);
        ShadowWebView web = shadowOf(page);
        // The toolbar's font settings item opens the same dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_font_settings);
        View settings = settingsView(activity);

        settings.findViewById(R.id.btnBiggest).performClick();
        // The biggest-size button sends size 40 to the page at once through a javascript: URL.
        assertEquals("javascript:window.Android.onChangeFontSize(setFontsize(40))", web.getLastLoadedUrl());

        ((Spinner) settings.findViewById(R.id.font_spinner)).setSelection(0);
        AppHost.idle(100);
        assertEquals(1, AppPreferences.getPrayerFontType());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("fonts/OpenSans_Regular.ttf"));
        // The reloaded page's stylesheet has the size just chosen.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("font-size: 1.1em;"));

        ((SwitchCompat) settings.findViewById(R.id.scHighlightedText)).setChecked(false);
        // Switching highlighting off clears the highlighted word in the page.
        assertEquals("javascript:clearWordHighlighting();", web.getLastLoadedUrl());
    }

    @Test
    public void blackThemeRecreatesTheScreenDarkAndStaysAfterRestart() {
        AppActivity activity = launch();
        int black = activity.getColor(R.color.black);
        assertNotEquals(black, ThemeUtils.getThemeColor(activity, R.attr.colorPrimary));

        openSettingsFromDrawer(activity).findViewById(R.id.theme_black_button).performClick();
        AppHost.idle(300);
        // The black theme recreates the activity, so the controller now returns a new instance.
        AppActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        // Theme value 2 is stored for the black theme.
        assertEquals(2, AppPreferences.getAppTheme());
        assertTrue(ThemeUtils.isDarkTheme(recreated));
        assertEquals(black, ThemeUtils.getThemeColor(recreated, R.attr.colorPrimary));

        // Destroys the activity completely and builds a new one, so the black primary color must
        // come from the stored preference.
        controller.pause().stop().destroy();
        // Reassigned so tearDown finishes the rebuilt activity.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(black, ThemeUtils.getThemeColor(controller.get(), R.attr.colorPrimary));
    }

    @Test
    public void nightModeToggles() {
        // The app starts in a dark theme here, so the first toggle turns night mode off.
        assertTrue(ThemeUtils.isDarkTheme(launch()));

        ((SwitchCompat) openSettingsFromDrawer(controller.get()).findViewById(R.id.scNightMode)).setChecked(false);
        AppHost.idle(300);
        assertFalse(AppPreferences.isAppNightMode());
        assertFalse(ThemeUtils.isDarkTheme(controller.get()));

        ((SwitchCompat) settingsView(controller.get()).findViewById(R.id.scNightMode)).setChecked(true);
        AppHost.idle(300);
        assertTrue(ThemeUtils.isDarkTheme(controller.get()));
    }

    @Test
    public void storageTabShowsFreeSpaceAndStoresTheDefaultDestination() {
        AppActivity activity = launch();
        // The 131072 available blocks, with the shadow's 4096-byte block size, make the 512 MB
        // shown below.
        ShadowStatFs.registerStats(activity.getFilesDir(), 262144, 131072, 131072);
        View settings = openSettingsFromDrawer(activity);
        ((ViewPager) settings.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppHost.idle(300);
        assertEquals("Свободно: 512 MB", ((TextView) settings.findViewById(R.id.tvInternalAvailabled)).getText().toString());

        ((RadioButton) settings.findViewById(R.id.rbInternal)).setChecked(true);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsDialog")).dismiss();
        AppHost.idle(300);
        // The internal choice reads back as mode 1, checked after the dialog is dismissed.
        assertEquals(1, AppPreferences.getDefaultDownloadMode());
    }
}
