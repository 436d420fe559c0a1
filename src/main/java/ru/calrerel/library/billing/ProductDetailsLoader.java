/*
 * Loads one inapp product's details, keeping results in a cache keyed by product id and shared by
 * all instances. A cache hit calls the callback at once, on the caller's thread. A miss queries
 * the billing client and posts the result to the Handler, skipping the callback when nothing was
 * found.
 */
package ru.calrerel.library.billing;

import android.os.Handler;

import java.util.HashMap;

import l.b.a.a.t0;
import l.b.a.a.u;

public class ProductDetailsLoader {

    private u billingClient;
    private static HashMap<String, t0> cache = new HashMap<>();
    private Handler handler;

    public interface ProductDetailsCallback {
        public void onResult(t0 productDetails);
    }

    private String productId;

    public ProductDetailsLoader(String productId) {
        this.productId = productId;
        billingClient = PayManager.getInstance().getBillingProcessor().a();
        handler = new Handler();
    }

    public void loadProduct(final ProductDetailsCallback callback) {
        final t0 cacheValue = cache.get(productId);

        if (cacheValue == null) {

            u.d_2 query = u.d_2.c();
            query.a("inapp", productId);
            billingClient.a(
                query,
                inventory -> {
                    final t0 product = inventory.a("inapp").a(productId);

                    // A null result is stored too, but get returns null for it, so the next call
                    // treats it as a miss and queries again.
                    cache.put(productId, product);

                    if (product != null && callback != null) {
                        handler.post(() -> {
                            callback.onResult(product);
                        });
                    }
                }
            );

        } else {
            if (callback != null)
                callback.onResult(cache.get(productId));
        }
    }
}
