/*
 * Collects listeners by product id; loadPrices then sends one inapp query for all collected ids
 * through PayManager's billing processor. PriceResponseHandler walks the returned items and
 * formats each price with Formatters. For every listener registered under an item's id, it posts
 * one onPriceLoaded call to the Handler made with the loader. Listeners must be added before
 * loadPrices to be included.
 */
package ru.calrerel.library.billing;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import l.b.a.a.g_2;
import l.b.a.a.l_2;
import l.b.a.a.t0;
import l.b.a.a.u;

import ru.calrerel.library.events.Formatters;

public class PriceLoader {

    private List<String> productIds;
    private u billingClient;
    /**
     * Maps a product id to its listeners; several listeners may share one id, and all get the same
     * details.
     */
    private HashMap<String, List<PriceListener>> listeners;
    private Handler handler;

    public interface PriceListener {
        void onPriceLoaded(t0 product, String price);
        String getProductId();
    }

    private class PriceResponseHandler implements u.a_2 {

        @Override
        public void a(u.c_2 inventory) {
            u.b_2 inapp = inventory.a("inapp");
            Log.d("PriceLoader", "Prices retrieved. Send messages for listeners");
            // Items whose id has no listeners are skipped.
            for (int i = 0; i < inapp.b().size(); i++) {
                final t0 details = (t0) inapp.b().get(i);
                final String productId = details.a.b;
                final List<PriceListener> list = listeners.get(productId);
                if (list != null) {
                    for (int j = 0; j < list.size(); j++) {
                        // j is copied into a final local so that each posted Runnable reaches its
                        // own listener.
                        final int index = j;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                list.get(index).onPriceLoaded(details, Formatters.formatPrice(details));
                            }
                        });
                    }
                }
            }
        }

    }

    public PriceLoader() {
        listeners = new HashMap<>();
        productIds = new ArrayList<>();
        // The Handler binds to the constructing thread's looper, so the loader must be made on a
        // thread that has one, and callbacks run there.
        handler = new Handler();
    }

    public void loadPrices() {
        Log.d("PriceLoader", "Start loading prices");
        // With no ids collected, nothing is queried and no listener is called.
        if (productIds.size() > 0) {
            PayManager.getInstance().getBillingProcessor().b(new l_2.b_2() {

                @Override
                public void a(g_2 session) {
                    super.a(session);
                    // The client is stored so cancelLoading can cancel it; before this line runs,
                    // cancelLoading does nothing.
                    billingClient = PayManager.getInstance().getBillingProcessor().a();
                    u.d_2 query = u.d_2.c();
                    query.b();
                    query.a("inapp", productIds);
                    billingClient.a(
                        query,
                        new PriceResponseHandler()
                    );
                }

            });
        }
    }

    public void addListener(PriceListener listener) {
        final String productId = listener.getProductId();
        // Listeners with a null or empty id are dropped without notice.
        if (productId != null && !productId.isEmpty()) {
            // A duplicate id is queried only once but still gets the extra listener.
            if (!productIds.contains(productId))
                this.productIds.add(productId);
            if (listeners.get(productId) == null)
                listeners.put(productId, new ArrayList<PriceListener>());
            listeners.get(productId).add(listener);
        }
    }

    public void cancelLoading() {
        if (billingClient != null) {
            billingClient.cancel();
            billingClient = null;
        }
    }
}
