// Stands in for the CrashlyticsCore kit (com.crashlytics.android.core.CrashlyticsCore), passed to
// Fabric.with. No-op.
package com.crashlytics.android.core;

public class CrashlyticsCore {
}
