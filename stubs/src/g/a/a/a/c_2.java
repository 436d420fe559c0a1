// Stands in for Fabric (io.fabric.sdk.android.Fabric, ProGuard name g.a.a.a.c_2): Fabric.with(context, kits...).
// No-op: nothing is sent anywhere.
package g.a.a.a;

import android.content.Context;

public class c_2 {

    /** Fabric.with(context, kits...): starts nothing. */
    public static void a(Context context, Object... kits) {
    }
}
