// Stands in for Android Checkout's Billing (org.solovyev.android.checkout.Billing, ProGuard name
// l.b.a.a.e_2) and its Configuration (e_2.i_2). There is no Play Store to connect to: the
// Checkouts made from it answer from the in-memory store in l_2.
package l.b.a.a;

import android.content.Context;

import java.util.concurrent.Executor;

public class e_2 {

    /** Billing.Configuration. */
    public interface i_2 {
        /** getPurchaseVerifier() */
        h0 b();

        /** getPublicKey() */
        String c();

        /** getCache() */
        l.b.a.a.i_2 d();

        /** getFallbackInventory(checkout, executor) */
        u a(l_2 checkout, Executor executor);

        /** isAutoConnect() */
        boolean a();
    }

    public e_2(Context context, i_2 configuration) {
    }

    /** Billing.newPurchaseVerifier(publicKey). */
    public static h0 c(String publicKey) {
        // Ignores the key, unlike Billing's verifier, which checks purchase signatures with it.
        return new h0();
    }

    /** Billing.newCache(). */
    public static l.b.a.a.i_2 k() {
        return new l.b.a.a.i_2();
    }
}
