/*
 * Activates Yandex Metrica when the application process starts, using the API key from the
 * metrica_api_key string resource.
 */
package com.valtarex.android;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_api_key)).build();
        YandexMetrica.activate(getApplicationContext(), config);
    }
}
