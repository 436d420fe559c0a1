/*
 * Delivers a loaded product to a SubscriptionCallback when run, letting SubscriptionLoader pass
 * its result through a Handler; the loader argument is not kept.
 */
package ru.calrerel.library.billing;

import l.b.a.a.t0;

class PriceCallbackRunnable implements Runnable {
    final SubscriptionLoader.SubscriptionCallback callback;
    final t0 product;

    PriceCallbackRunnable(SubscriptionLoader subscriptionLoader, SubscriptionLoader.SubscriptionCallback callback, t0 product) {
        this.callback = callback;
        this.product = product;
    }

    @Override
    public void run() {
        callback.onResult(product);
    }
}
