// Stands in for Yandex AppMetrica's configuration (com.yandex.metrica.YandexMetricaConfig).
package com.yandex.metrica;

public class YandexMetricaConfig {

    public static Builder newConfigBuilder(String apiKey) {
        // Drops apiKey; AppMetrica's builder keeps it.
        return new Builder();
    }

    public static class Builder {
        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
