// Stands in for Android Checkout's Cache (org.solovyev.android.checkout.Cache, ProGuard name
// l.b.a.a.i_2). Opaque: the stand-in keeps no cache.
package l.b.a.a;

public final class i_2 {
    i_2() {
    }
}
