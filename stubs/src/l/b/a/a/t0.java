// Stands in for Android Checkout's Sku (ProGuard name l.b.a.a.t0): a.b = sku code, b = formatted
// price, c.a = price in micros, c.b = currency code.
package l.b.a.a;

public class t0 {
    public final Id a;
    public final String b;
    public final Price c;

    t0(String code, String price, long amountMicros, String currency) {
        this.a = new Id(code);
        this.b = price;
        this.c = new Price(amountMicros, currency);
    }

    public static class Id {
        public final String b;

        Id(String code) {
            this.b = code;
        }
    }

    public static class Price {
        public final long a;
        public final String b;

        Price(long amountMicros, String currency) {
            this.a = amountMicros;
            this.b = currency;
        }
    }
}
