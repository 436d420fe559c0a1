// Stands in for Android Checkout's ActivityCheckout (ProGuard name l.b.a.a.a_2): a Checkout with
// one purchase flow on request code 0xCAFE. No store activity is ever started, and no purchase data
// can be verified here, so any activity result routed to the flow ends it unpaid through onError.
package l.b.a.a;

import android.app.Activity;
import android.content.Intent;

public class a_2 extends l_2 {

    private static final int REQUEST_CODE = 0xCAFE;

    private PurchaseFlow flow;

    a_2() {
    }

    /** The purchase flow: reports the outcome to its listener until destroyed. */
    public static final class PurchaseFlow {
        private q<d0> listener;

        PurchaseFlow(q<d0> listener) {
            this.listener = listener;
        }

        void fail(int code, Exception e) {
            if (listener != null) listener.a(code, e);
        }
    }

    /** destroyPurchaseFlow(requestCode). */
    public void a(int requestCode) {
        if (requestCode == REQUEST_CODE && flow != null) {
            flow.listener = null;
            flow = null;
        }
    }

    /** createPurchaseFlow(listener). */
    public void a(q<d0> listener) {
        flow = new PurchaseFlow(listener);
    }

    /** getPurchaseFlow(). */
    public PurchaseFlow d() {
        return flow;
    }

    /** onActivityResult(requestCode, resultCode, data): true when the result belongs to the flow. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || flow == null) return false;
        // 10003: no data; an OK result without an error code is refused as unverified (10002);
        // other results without a code count as cancelled by the user (1).
        int code = data == null ? 10003 : data.getIntExtra("RESPONSE_CODE", 0);
        if (code == 0) code = resultCode == Activity.RESULT_OK ? 10002 : 1;
        flow.fail(code, new Exception("Purchase not completed: " + code));
        return true;
    }

    @Override
    public void c() {
        super.c();
        a(REQUEST_CODE);
    }
}
