/*
 * Keeps app-wide purchase state in a lazily made singleton that builds its billing client and
 * processor in the constructor. attach must run with an activity before the purchase, subscribe,
 * release and onActivityResult methods, because they use the helper attach creates. Purchases and
 * restores end by writing Pay rows through DaoUtils or by setting the in-memory unlocked flag, and
 * then notifying the registered PayListeners. isUnlocked combines the debug flag, that flag, the
 * stored Pay rows and an empty product id. Restore results are posted to a Handler tied to the
 * looper of the thread that built the manager.
 */
package ru.calrerel.library.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import l.b.a.a.a_2;
import l.b.a.a.d0;
import l.b.a.a.e_2;
import l.b.a.a.g_2;
import l.b.a.a.h0;
import l.b.a.a.l_2;
import l.b.a.a.q;
import l.b.a.a.u;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Pay;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.MediatekaApplication;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.utils.AppConfig;

public class PayManager {
    
    private static PayManager instance;

    public enum SubscriptionPeriod {
        /**
         * Each period maps to a string resource in priceLabels. That string serves as the product
         * id when subscribing or querying.
         */
        stMonth, stThreeMonth, stYear
    }

    /**
     * Created in attach from the activity, so it stays null until attach runs.
     */
    private a_2 billingHelper;
    private e_2 billingClient;
    /**
     * Created in the constructor and used for restore, price and product queries that need no
     * activity.
     */
    private l_2 billingProcessor;

    Activity activity;
    private Handler handler = new Handler();
    /**
     * Set when a subscription or the all_books product is bought or found. Once true it grants
     * access to every library in isUnlocked. It lives only in memory and is never set back to
     * false in this class.
     */
    private boolean unlocked;

    private HashMap<SubscriptionPeriod, String> priceLabels;
    /**
     * Listeners are notified in registration order.
     */
    private List<PayListener> listeners = new ArrayList<PayListener>();
    /**
     * Read from resources when the manager is created and handed to the billing client through
     * BillingConfig.c.
     */
    private String licenseKey = MediatekaApplication.getInstance().getString(R.string.google_play_service_key);

    public static PayManager getInstance() {
        // Creates the manager on the first call and returns the same one afterwards.
        if (instance == null)
            instance = new PayManager();
        return instance;
    }

    public PayManager() {
        Context context = MediatekaApplication.getInstance();
        billingClient = new e_2(context, new BillingConfig());
        priceLabels = new HashMap<>();

        priceLabels.put(SubscriptionPeriod.stMonth, context.getString(R.string.inapp_subscribe_month));
        priceLabels.put(SubscriptionPeriod.stThreeMonth, context.getString(R.string.inapp_subscribe_three_month));
        priceLabels.put(SubscriptionPeriod.stYear, context.getString(R.string.inapp_subscribe_year));

        billingProcessor = l_2.a(billingClient);
        billingProcessor.b();
    }

    /**
     * Process a purchase.
     */
    public class PurchaseCallback extends q<d0> {

        /**
         * Either inapp or subs; it decides how onSuccess records the purchase.
         */
        private String type;
        private Library library;

        public PurchaseCallback(String type, Library library) {
            this.type = type;
            this.library = library;
        }

        @Override
        public void onSuccess(final d0 data) {
            // A single-book inapp purchase is stored as a Pay row keyed by the library id.
            if (type.equals("inapp") && library != null) {
                Pay pay = new Pay();
                pay.setLibraryId(library.getId());
                DaoUtils.insertOrReplace(Pay.class, pay);
            } else {
                // A subscription, or an inapp purchase with no library (the all_books path in
                // purchaseAllBooks), unlocks everything, in memory only.
                if (type.equals("subs") || library == null) {
                    unlocked = true;
                }
            }

            // Listeners get the library, or null for a whole-catalogue unlock.
            notifyListeners(library);
            Log.d("PayManager", "Purchase " + data.d + " success");
        }

        @Override
        public void a(int errorCode, Exception error) {
            Log.e("PayManager", "Can't purchase this product with error " + errorCode);
            // Error code 7 triggers restorePurchases, which does nothing unless an activity is
            // attached.
            if (errorCode == 7)
                // Восстановить купленное
                restorePurchases();
        }

    }

    /**
     * Package-visible so that RestoreCompleteRunnable can notify listeners after a restore.
     */
    final void notifyListeners(Library library) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onLibraryUpdated(library);
        }
    }

    /**
     * Result handler for refreshPurchases. It rebuilds the whole Pay table from the returned inapp
     * items, replacing rows rather than merging them.
     */
    private class PurchaseRestorer implements u.a_2 {
        @Override
        public void a(u.c_2 inventory) {
            // Найти покупки подписок
            u.b_2 subsInventory = inventory.a("subs");

            // Если общее приложение или подписчикам - открыть доступ ко всему
            if (AppConfig.isSubscribeBuild() && subsInventory.a().size() > 0) {
                // The flag change and notification are posted to the handler, so they run on the
                // handler's thread, not on the callback's.
                handler.post(() -> {
                    unlocked = true;
                    notifyListeners(null);
                });
            }

            // Восстановить все покупки из гугла
            List<Pay> pays = new ArrayList<Pay>();
            try {
                u.b_2 subscribesResult = inventory.a("inapp");
                // Owning all_books unlocks everything, whatever the build type.
                if (subscribesResult.b("all_books")) {
                    handler.post(() -> {
                        unlocked = true;
                        notifyListeners(null);
                    });
                }

                Log.d("PayManager", "Total " + subscribesResult.a().size() + " purchases");

                for (int i=0; i < subscribesResult.a().size(); i++) {
                    // One owned product id may match several libraries, and each match gets its
                    // own Pay row.
                    List<Library> libraries = DaoUtils.queryRawWithArgs(Library.class, " WHERE T.PRODUCT_ID = ?", ((d0) subscribesResult.a().get(i)).a);
                    for (int j=0; j < libraries.size(); j++) {
                        pays.add(new Pay(libraries.get(j).getId()));
                    }
                }

                // Удалить все покупки, вставить заного
                DaoUtils.deleteAll(Pay.class);
                // An exception in the loop above jumps to the catch before the delete, so the old
                // Pay rows are kept in that case.
                DaoUtils.insertOrReplaceAll(Pay.class, pays);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Настройки билинг клиента
    private class BillingConfig implements e_2.i_2 {

        @Override
        public h0 b() {
            return e_2.c(c());
        }

        @Override
        public String c() {
            // The key read from the string resource when the manager was created.
            return licenseKey;
        }

        @Override
        public l.b.a.a.i_2 d() {
            return e_2.k();
        }

        @Override
        public u a(l_2 processor, Executor backgroundExecutor) {
            return null;
        }

        @Override
        public boolean a() {
            return true;
        }

    }

    /**
     * For billing auto-helper
     */
    public void release() {
        // Needs attach to have run. Clearing the activity makes restorePurchases a no-op until the
        // next attach.
        billingHelper.c();
        activity = null;
    }

    /**
     * Try to purchase the book
     */
    public void purchaseLibrary(Library library)
    {
        billingHelper.a(0xCAFE);

        // Reloads the library so the product id check below sees the stored value.
        library.refresh();

        // A library with an empty product id is free: it is marked paid in the database and
        // listeners are told at once, with no store call.
        if (Boolean.TRUE.equals(library.getProductId().isEmpty())) {
            library.setIsPaid(true);
            library.update();
            notifyListeners(library);
        }
        else if (!library.getProductId().isEmpty()) {

            // The purchase callback is set first; the session callback then starts the inapp
            // purchase for this library's product id.
            billingHelper.a(new PurchaseCallback("inapp", library));

            billingHelper.b(new l_2.b_2() {

                @Override
                public void a(g_2 session) {
                    super.a(session);
                    session.a("inapp", library.getProductId(), null, billingHelper.d());
                }

            });
        } else
            Log.e("PayManager", "Product id must be not empty");
    }

    // Подписаться на месяц, три месяца, на год
    public void subscribe(SubscriptionPeriod period) {
        // The product id is the label string for the period. An unmapped period throws here,
        // before any billing call.
        final String sku = getPriceLabel(period);

        billingHelper.a(0xCAFE);
        billingHelper.b(new l_2.b_2() {
            @Override
            public void a(g_2 session) {
                super.a(session);
                session.a();

                // Send subs listener
                billingHelper.a(new PurchaseCallback("subs", null));
                session.a("subs", sku, null, billingHelper.d());
            }
        });
    }

    // Восстановить покупки с Гугла Плея
    public void restorePurchases() {
        // Without an attached activity no dialog can be shown, so the method returns without
        // querying.
        if (activity != null) {
            // Показать диалог ожидания
            final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.pay_restore_message), true);

            billingProcessor.b(new l_2.b_2() {
                @Override
                public void a(g_2 session) {
                    super.a(session);

                    final u inventory = billingProcessor.a();
                    u.d_2 query = u.d_2.c();
                    query.b();
                    inventory.a(
                        query,
                        inv -> {
                            u.b_2 subsInventory = inv.a("subs");

                            // Subscriptions unlock everything only in subscription builds;
                            // all_books unlocks in any build.
                            if (AppConfig.isSubscribeBuild() && subsInventory.a().size() > 0) {
                                Log.d("PayManager", "Found subscription. Unlock all content");
                                // The flag is set directly in this callback, unlike
                                // PurchaseRestorer, which posts the change to the handler.
                                unlocked = true;
                            }

                            u.b_2 subscribesResult = inv.a("inapp");

                            if (subscribesResult.b("all_books"))
                                unlocked = true;

                            // Restore result
                            for (int i=0; i < subscribesResult.a().size(); i++) {
                                List<Library> libraries = DaoUtils.queryRawWithArgs(Library.class, " WHERE T.PRODUCT_ID = ?", String.valueOf(((d0) subscribesResult.a().get(i)).a));
                                for (int j=0; j < libraries.size(); j++) {
                                    // Rows are added without deleting existing ones, so this
                                    // restore only ever adds Pay rows.
                                    DaoUtils.insertOrReplace(Pay.class, new Pay(libraries.get(j).getId()));
                                }
                            }

                            // Listener notification and the dialogs run through the handler once
                            // every row is written.
                            handler.post(new RestoreCompleteRunnable(PayManager.this, progress));
                        });
                }
            });
        }
    }

    public String getPriceLabel(SubscriptionPeriod period) {
        String label = priceLabels.get(period);
        // The missing-entry case throws kotlin's NotImplementedError, which is an Error, so catch
        // (Exception) blocks do not stop it.
        if (label == null)
            throw new kotlin.NotImplementedError("Please add subscription to subscription hash map");
        return label;
    }

    /**
     * Attach billing helper to the activity
     * @param activity
     */
    public void attach(Activity activity) {
        // Each call replaces both the helper and the stored activity.
        billingHelper = l_2.a(activity, billingClient);
        this.activity = activity;
        billingHelper.b();
    }

    public void addListener(PayListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PayListener listener) {
        listeners.remove(listener);
    }

    /**
     * Handles Google Play billing
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the activity result to the helper, so attach must have run first.
        billingHelper.a(requestCode, resultCode, data);
    }

    /**
     * Проверка на куплено или нет
     * @param library
     * @return
     */
    public boolean isUnlocked(Library library) {
        // Debug builds grant access to everything.
        if (MediatekaApplication.DEBUG.equals(Boolean.TRUE))
            return true;

        // With a null library the answer is just the flag: isUnlocked(null) stays false until a
        // subscription or all_books is found.
        if (library == null || unlocked)
            return unlocked;
        else
            return isPaid(library) || Boolean.TRUE.equals(library.getProductId().isEmpty());
    }

    public boolean isPaid(Library library) {
        // A library counts as paid when a Pay row exists keyed by its id.
        return DaoUtils.load(Pay.class, library.getId()) != null;
    }

    /**
     * Покупка всех книг
     */
    public void purchaseAllBooks() {
        billingHelper.a(0xCAFE);
        // The callback has no library, so a successful all_books purchase sets unlocked instead of
        // writing a Pay row.
        billingHelper.a(new PurchaseCallback("inapp", null));
        billingHelper.b(new l_2.b_2() {
            @Override
            public void a(g_2 session) {
                super.a(session);
                session.a("inapp", "all_books", null, billingHelper.d());
            }
        });
    }

    // Слушатель покупок
    public interface PayListener {
        /**
         * Receives the updated Library, or null when access changed for everything.
         */
        void onLibraryUpdated(Object object);
    }

    public l_2 getBillingProcessor() {
        return billingProcessor;
    }

    /**
     * Queries the three subscription products in subscription builds and all_books otherwise, then
     * hands the result to PurchaseRestorer.
     */
    public void refreshPurchases() {
        // Обновить данные о покупках
        billingProcessor.b(new l_2.b_2() {

            @Override
            public void a(g_2 session) {
                super.a(session);
                Log.d("PayManager", "Start update billing info");
                // The query is built and sent on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        u.d_2 query = u.d_2.c();
                        query.b();
                        if (AppConfig.isSubscribeBuild()) {
                            query.a("subs", getPriceLabel(PayManager.SubscriptionPeriod.stMonth));
                            query.a("subs", getPriceLabel(PayManager.SubscriptionPeriod.stThreeMonth));
                            query.a("subs", getPriceLabel(PayManager.SubscriptionPeriod.stYear));
                        } else {
                            query.a("inapp", "all_books");
                        }

                        billingProcessor.a().a(query, new PurchaseRestorer());
                    }
                });
            }

        });
    }
}
