// Stands in for Android Checkout's BillingRequests (ProGuard name l.b.a.a.g_2): purchase (a with
// four arguments) and cancelAll (a()). There is no store to pay in, so a purchase always ends
// unpaid through the flow's onError: ITEM_ALREADY_OWNED (7) when the store already holds the item,
// otherwise BILLING_UNAVAILABLE (3).
package l.b.a.a;

public class g_2 {

    private final Object token = new Object();

    g_2() {
    }

    /** purchase(product, sku, payload, purchaseFlow): returns the request id. */
    public int a(String product, String sku, String payload, final a_2.PurchaseFlow flow) {
        final int code = l_2.isPurchased(product, sku) ? 7 : 3;
        l_2.post(token, () -> flow.fail(code, new Exception("Purchase of " + sku + " failed: " + code)));
        return l_2.nextId();
    }

    /** cancelAll(): purchases not yet answered are dropped. */
    public void a() {
        l_2.main().removeCallbacksAndMessages(token);
    }
}
