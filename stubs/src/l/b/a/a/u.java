// Stands in for Android Checkout's Inventory (ProGuard name l.b.a.a.u) with its Callback (a_2),
// Product (b_2), Products (c_2) and Request (d_2). Loads are answered by l_2's in-memory store.
package l.b.a.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface u {

    /** load(request, callback): returns the request id; the callback runs later on the main thread. */
    int a(d_2 request, a_2 callback);

    /** cancel(id): the callback of that load is not called. */
    void a(int id);

    /** Cancels every load not yet delivered. */
    void cancel();

    /** Inventory.Callback.onLoaded(products). */
    interface a_2 {
        void a(c_2 products);
    }

    /** Inventory.Product: the purchases (if requested) and the SKU details found for one product type. */
    class b_2 {
        final List<d0> purchases = new ArrayList<>();
        final List<t0> skus = new ArrayList<>();

        /** getPurchases() */
        public List<d0> a() {
            return purchases;
        }

        /** getSkus() */
        public List<t0> b() {
            return skus;
        }

        /** isPurchased(sku) */
        public boolean b(String sku) {
            for (d0 purchase : purchases) {
                if (purchase.a.equals(sku)) return true;
            }
            return false;
        }

        /** getSku(sku): null when no details were loaded. */
        public t0 a(String sku) {
            for (t0 details : skus) {
                if (details.a.b.equals(sku)) return details;
            }
            return null;
        }
    }

    /** Inventory.Products: one Product per type, "inapp" and "subs". */
    class c_2 {
        final Map<String, b_2> products = new HashMap<>();

        c_2() {
            products.put("inapp", new b_2());
            products.put("subs", new b_2());
        }

        /** get(product) */
        public b_2 a(String product) {
            return products.get(product);
        }
    }

    /** Inventory.Request. */
    class d_2 {
        boolean allPurchases;
        final Map<String, List<String>> skus = new HashMap<>();

        /** create() */
        public static d_2 c() {
            return new d_2();
        }

        /** loadAllPurchases() */
        public d_2 b() {
            allPurchases = true;
            return this;
        }

        /** loadSkus(product, sku) */
        public d_2 a(String product, String sku) {
            List<String> list = skus.get(product);
            if (list == null) skus.put(product, list = new ArrayList<>());
            list.add(sku);
            return this;
        }

        /** loadSkus(product, skus) */
        public d_2 a(String product, List<String> skuList) {
            for (String sku : skuList) a(product, sku);
            return this;
        }
    }
}
