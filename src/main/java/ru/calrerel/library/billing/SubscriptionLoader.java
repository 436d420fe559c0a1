/*
 * Loads one subs product's details, given directly or through a SubscriptionPeriod label. It
 * checks a static cache shared by every loader before querying. The query's request id is kept so
 * cancelLoading can pass it back to the billing client. Results from a query are delivered through
 * PriceCallbackRunnable on the Handler; cache hits call back at once.
 */
package ru.calrerel.library.billing;

import android.os.Handler;

import java.util.HashMap;

import l.b.a.a.l_2;
import l.b.a.a.t0;
import l.b.a.a.u;

public class SubscriptionLoader {

    private u billingClient;
    private static HashMap<String, t0> cache = new HashMap<>();
    private Handler handler;
    private int requestId;

    public interface SubscriptionCallback {
        public void onResult(t0 skuDetails);
    }

    private String productId;

    public SubscriptionLoader(PayManager.SubscriptionPeriod period) {
        // The period is turned into its product id; an unmapped period throws here.
        this(PayManager.getInstance().getPriceLabel(period));
    }

    public SubscriptionLoader(String productId) {
        this.productId = productId;

        l_2 billingManager = PayManager.getInstance().getBillingProcessor();
        billingClient = billingManager.a();

        handler = new Handler();
    }

    public void cancelLoading() {
        // Until loadSubscription has queried, requestId is still 0.
        billingClient.a(requestId);
    }

    public void loadSubscription(final SubscriptionCallback callback) {
        final t0 cacheValue = cache.get(productId);
        if (cacheValue == null) {

            u.d_2 query = u.d_2.c();
            query.a("subs", productId);
            requestId = billingClient.a(
                    query,
                    inventory -> {
                        final t0 product = inventory.a("subs").a(productId);

                        // A null result is cached as well, but it reads back as a miss, so the
                        // next call queries again.
                        cache.put(productId, product);

                        if (product != null && callback != null) {
                            handler.post(new PriceCallbackRunnable(this, callback, product));
                        }
                    }
            );

        } else {
            if (callback != null)
                callback.onResult(cache.get(productId));
        }
    }
}
