// Stands in for Android Checkout's Checkout (ProGuard name l.b.a.a.l_2) and EmptyListener (b_2).
// No Play Store exists here, so it answers from a process-wide in-memory store: the SKU details of
// stubs/billing/products.txt (read from the working directory, the project's) and no purchases
// ("not purchased"). Test/start hooks: setSku(...) gives the store a product's price details;
// recordPurchase(...) (tests only) records an owned item; reset() puts the store back to the file's
// products with no purchases. Nothing else ever records a purchase. Listeners and load results are
// delivered on the main looper, as Checkout does.
package l.b.a.a;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class l_2 {

    private static final Map<String, Map<String, t0>> SKUS = new HashMap<>();
    private static final Map<String, List<d0>> PURCHASES = new HashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static Handler main;

    static {
        reset();
    }

    private final Object token = new Object();

    l_2() {
    }

    /** EmptyListener: onReady(requests) does nothing unless overridden. */
    public abstract static class b_2 {
        public void a(g_2 requests) {
        }
    }

    /** Checkout.forApplication(billing). */
    public static l_2 a(e_2 billing) {
        return new l_2();
    }

    /** Checkout.forActivity(activity, billing). */
    public static a_2 a(Activity activity, e_2 billing) {
        // Ignores both arguments, unlike Checkout.forActivity, which runs purchase flows through
        // the activity.
        return new a_2();
    }

    /** start(): there is no billing service to connect to. */
    public void b() {
    }

    /** whenReady(listener): onReady is called on the main thread. */
    public void b(final b_2 listener) {
        final g_2 requests = new g_2();
        post(token, () -> listener.a(requests));
    }

    /** makeInventory(). */
    public u a() {
        return new Inventory();
    }

    /** stop(): listeners not yet called are dropped. */
    public void c() {
        main().removeCallbacksAndMessages(token);
    }

    /** Test/start hook: the store's price details for one SKU of a product type ("inapp"/"subs"). */
    public static synchronized void setSku(String product, String sku, long priceMicros, String currency, String price) {
        if (!SKUS.containsKey(product)) SKUS.put(product, new HashMap<>());
        SKUS.get(product).put(sku, new t0(sku, price, priceMicros, currency));
    }

    /** Test-only hook: record an owned item, seen by every later inventory load. */
    public static synchronized void recordPurchase(String product, String sku) {
        if (!PURCHASES.containsKey(product)) PURCHASES.put(product, new ArrayList<>());
        PURCHASES.get(product).add(new d0(sku, System.currentTimeMillis()));
    }

    /** Test hook: the SKU details of stubs/billing/products.txt, no purchases. */
    public static synchronized void reset() {
        SKUS.clear();
        PURCHASES.clear();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs", "billing", "products.txt"))) {
                String[] f = line.split(" ", 5);
                if (!line.startsWith("#") && f.length == 5) setSku(f[0], f[1], Long.parseLong(f[2]), f[3], f[4]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static synchronized boolean isPurchased(String product, String sku) {
        for (d0 purchase : PURCHASES.getOrDefault(product, new ArrayList<>())) {
            if (purchase.a.equals(sku)) return true;
        }
        return false;
    }

    private static synchronized u.c_2 load(u.d_2 request) {
        u.c_2 products = new u.c_2();
        for (Map.Entry<String, u.b_2> entry : products.products.entrySet()) {
            String product = entry.getKey();
            if (request.allPurchases && PURCHASES.containsKey(product))
                entry.getValue().purchases.addAll(PURCHASES.get(product));
            List<String> skus = request.skus.get(product);
            Map<String, t0> known = SKUS.get(product);
            if (skus == null || known == null) continue;
            for (String sku : skus) {
                t0 details = known.get(sku);
                if (details != null && !entry.getValue().skus.contains(details))
                    entry.getValue().skus.add(details);
            }
        }
        return products;
    }

    static int nextId() {
        return NEXT_ID.incrementAndGet();
    }

    /** One handler, so that removing by token finds what was posted. */
    static synchronized Handler main() {
        if (main == null || main.getLooper() != Looper.getMainLooper()) main = new Handler(Looper.getMainLooper());
        return main;
    }

    static void post(Object token, Runnable runnable) {
        main().postAtTime(runnable, token, SystemClock.uptimeMillis());
    }

    private static final class Inventory implements u {
        private final Object token = new Object();
        private final Map<Integer, Runnable> pending = new ConcurrentHashMap<>();

        @Override
        public int a(d_2 request, final a_2 callback) {
            final int id = nextId();
            final c_2 products = load(request);
            Runnable delivery = () -> {
                if (pending.remove(id) != null) callback.a(products);
            };
            pending.put(id, delivery);
            post(token, delivery);
            return id;
        }

        @Override
        public void a(int id) {
            Runnable delivery = pending.remove(id);
            if (delivery != null) main().removeCallbacks(delivery, token);
        }

        @Override
        public void cancel() {
            pending.clear();
            main().removeCallbacksAndMessages(token);
        }
    }
}
