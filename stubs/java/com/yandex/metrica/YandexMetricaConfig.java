/*
 * Stand-in for the Yandex Metrica analytics SDK's configuration: it holds the API key and the log
 * switch, and nothing reads them.
 */
package com.yandex.metrica;

public final class YandexMetricaConfig {

    private YandexMetricaConfig() {
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static final class Builder {

        public Builder setLogEnabled() {
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
