/*
 * Checks the app's purchase paths as the user meets them: prices in the library page, the
 * navigation and the pay and subscribe dialogs, a refused purchase, recorded and restored
 * purchases, and the support mail. setUp calls l_2.reset before launching, and tests needing an
 * owned book call l_2.recordPurchase before acting. Each test posts a MessageEvent or clicks a
 * view, idles with AppHost, then reads fragments, dialogs, logs and the stored Pay rows.
 */
package ru.calrerel.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import l.b.a.a.l_2;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Pay;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.AppHost;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.fragments.MyBooksFragment;
import ru.calrerel.library.fragments.LibraryPrayerListFragment;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.repository.LibraryRepository;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    /** The store as stubs/billing/products.txt gives it; nothing is owned. */
    @Before
    public void setUp() {
        l_2.reset();
        controller = AppHost.launch();
        activity = controller.get();
    }

    /** Ends this test's activity and service, so the next test's app does not reach them. */
    @After
    public void tearDown() {
        if (controller != null) AppHost.finish(controller);
    }

    private static Library book() {
        return LibraryRepository.getInstance().getLibraryById(11L);
    }

    private void post(int type, Object value) {
        EventBus.getDefault().post(new MessageEvent(type, value));
        // 300 ms of looper time lets the handler open its page or dialog before the caller looks
        // for it.
        AppHost.idle(300);
    }

    private View dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the failure message, naming the dialog that never appeared.
        assertNotNull(tag, dialog);
        return dialog.getView();
    }

    /** The view of the shown page when it is of the given class, else an empty view. */
    private View content(Class<? extends Fragment> page) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        // An empty view instead of null lets idleUntil conditions call findViewById while another
        // page, or no view yet, is shown.
        return page.isInstance(shown) && shown.getView() != null ? shown.getView() : new View(activity);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view under root holding the text. */
    private static View find(View root, String text) {
        // Depth-first, parents before children, comparing the whole text exactly.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aPaidLibraryShowsItsLockedStateAndThePriceFromTheStore() {
        post(0, book());
        // Event 0 with a library opens its prayer list; the wait lasts until the page has its pay
        // container.
        AppHost.idleUntil(() -> content(LibraryPrayerListFragment.class).findViewById(R.id.pay_container) != null);
        View list = content(LibraryPrayerListFragment.class);

        assertEquals(View.VISIBLE, list.findViewById(R.id.pay_container).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.control_panel).getVisibility());
        // The prices here and in the other tests are the store's, as setUp's note gives them.
        assertEquals("Купить книгу за 149 ₽", text(list, R.id.buy_library_text));
        assertNotNull(find(activity.findViewById(R.id.app_navigation), "Купить все книги за 990 ₽"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void tappingALockedPrayerOffersTheBookAtItsPriceAndBuyingEndsUnpaid() {
        AppHost.tapRow(activity, "Богородичные песнопения");
        AppHost.idleUntil(() -> AppHost.texts(content(LibraryPrayerListFragment.class)).contains("Достойно есть"));
        RecyclerView list = content(LibraryPrayerListFragment.class).findViewById(R.id.recyclerView);
        // The status icon of a locked row offers the book instead of playing, as the isPlaying
        // check confirms.
        AppHost.row(list, "Достойно есть").findViewById(R.id.status_icon).performClick();
        AppHost.idle(300);

        View offer = dialog("PayLibraryDialog");
        assertEquals("Купить книгу за 149 ₽", text(offer, R.id.pay_text));
        assertEquals("Оформите подписку за 199 ₽ в месяц или купите книгу за 149 ₽", text(offer, R.id.title));
        assertFalse(AudioConnector.getService().isPlaying());
        offer.findViewById(R.id.pay_btn).performClick();
        AppHost.idle(300);

        // With nothing owned the purchase fails, PayManager logs the code and no Pay row or paid
        // flag is written.
        assertTrue(ShadowLog.getLogsForTag("PayManager").stream().anyMatch(log -> log.msg.equals("Can't purchase this product with error 3")));
        assertNull(DaoUtils.load(Pay.class, 11L));
        assertFalse(PayManager.getInstance().isUnlocked(book()));
        assertFalse(book().getIsPaid());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aRecordedPurchaseUnlocksTheLibraryOnRefreshAndShowsItInMyBooks() {
        l_2.recordPurchase("inapp", "book_11");
        PayManager.getInstance().refreshPurchases();
        // The refresh finishes only after looper time, so the wait polls for the Pay row keyed by
        // library id 11.
        AppHost.idleUntil(() -> DaoUtils.load(Pay.class, 11L) != null);
        assertTrue(PayManager.getInstance().isUnlocked(book()));

        ((View) find(activity.findViewById(R.id.app_navigation), "Мои книги").getParent()).performClick();
        AppHost.idleUntil(() -> find(content(MyBooksFragment.class), book().getTitle()) != null);
    }

    @Test
    public void subscribeShowsTheThreePeriodsWithPricesAndSavings() {
        post(20, null);
        View offer = dialog("SubscribeDialog");

        assertEquals("Далее 199 ₽ в месяц", text(offer, R.id.price_next_time));
        assertEquals("3 месяца за 499 ₽", text(offer, R.id.subscribe_3_month_btn));
        // Savings are the monthly price times the period minus the period price: 3 × 199 − 499 =
        // 98 and 12 × 199 − 1490 = 898.
        assertEquals("экономия 98 ₽", text(offer, R.id.subscribe_3_month_saving_money_text));
        assertEquals("1 год за 1490 ₽", text(offer, R.id.subscribe_year_btn));
        assertEquals("экономия 898 ₽", text(offer, R.id.subscribe_year_saving_money_text));
    }

    @Test
    public void restoreReportsItsResultAndWritesTheOwnedBooks() {
        l_2.recordPurchase("inapp", "book_11");
        post(20, null);
        dialog("SubscribeDialog").findViewById(R.id.restore_purchase_btn).performClick();
        AppHost.idle(300);

        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // With book_11 recorded, restoring shows the success message and writes the book's Pay
        // row.
        assertEquals("Покупки восстановлены", shadowOf(report).getMessage().toString());
        assertNotNull(DaoUtils.load(Pay.class, 11L));
    }

    @Test
    public void buyingABookTheStoreAlreadyHoldsRestoresIt() {
        l_2.recordPurchase("inapp", "book_11");
        // Event 21 takes the library id and opens the pay dialog for that library.
        post(21, 11L);
        // Buying a book already held ends in the restore path and its message instead of a new
        // purchase.
        dialog("PayLibraryDialog").findViewById(R.id.pay_btn).performClick();
        AppHost.idle(300);

        assertNotNull(DaoUtils.load(Pay.class, 11L));
        assertEquals("Покупки восстановлены", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void supportOpensAMailIntent() {
        post(20, null);
        dialog("SubscribeDialog").findViewById(R.id.write_to_support_btn).performClick();
        AppHost.idle(100);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The click starts a chooser that wraps the mail intent in EXTRA_INTENT, so it is
        // unwrapped before checking.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }
}
