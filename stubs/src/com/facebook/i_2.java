// Stands in for the Facebook SDK entry point (com.facebook.FacebookSdk). No-op.
package com.facebook;

import android.content.Context;

public class i_2 {

    /** FacebookSdk.sdkInitialize(context). */
    public static void c(Context context) {
    }
}
