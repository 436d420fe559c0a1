// Stands in for the Crashlytics kit (com.crashlytics.android.Crashlytics): logException keeps the
// throwable in memory (readable by tests) and sends nothing.
package com.crashlytics.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {

    private static final List<Throwable> LOGGED = new CopyOnWriteArrayList<>();

    /** Crashlytics.logException(throwable). */
    public static void logException(Throwable throwable) {
        LOGGED.add(throwable);
    }

    /** Test hook: the throwables logged so far in this process. */
    public static List<Throwable> logged() {
        return LOGGED;
    }
}
