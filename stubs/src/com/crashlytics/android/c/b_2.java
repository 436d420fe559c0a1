// Stands in for a Fabric kit from a Crashlytics sub-package (Answers / CrashlyticsCore), passed to
// Fabric.with. No-op.
package com.crashlytics.android.c;

public class b_2 {
}
