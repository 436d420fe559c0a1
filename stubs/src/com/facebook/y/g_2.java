// Stands in for Facebook app events (com.facebook.appevents.AppEventsLogger). No-op.
package com.facebook.y;

import android.app.Application;

public class g_2 {

    /** AppEventsLogger.activateApp(application). */
    public static void a(Application application) {
    }
}
