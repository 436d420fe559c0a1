// Stands in for Android Checkout's Purchase (ProGuard name l.b.a.a.d0): a = sku, d = purchase time.
package l.b.a.a;

public class d0 {
    public final String a;
    public final long d;

    d0(String sku, long time) {
        this.a = sku;
        this.d = time;
    }
}
