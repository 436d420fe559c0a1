// Stands in for Android Checkout's PurchaseVerifier (org.solovyev.android.checkout.PurchaseVerifier,
// ProGuard name l.b.a.a.h0). Opaque: the stand-in store verifies and grants nothing.
package l.b.a.a;

public final class h0 {
    h0() {
    }
}
