// Stands in for Android Checkout's EmptyRequestListener<R> (ProGuard name l.b.a.a.q): onSuccess
// and onError (a) do nothing unless overridden.
package l.b.a.a;

public class q<R> {

    public void onSuccess(R result) {
    }

    /** onError(response, exception). */
    public void a(int response, Exception e) {
    }
}
