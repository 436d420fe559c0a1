// Stands in for Yandex AppMetrica (com.yandex.metrica.YandexMetrica). No-op: nothing is sent.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public class YandexMetrica {

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
