/*
 * Sets up analytics at application start. Yandex AppMetrica is activated with the key from the
 * yandex_metrika string resource and with logging enabled. Then the Facebook SDK is initialised
 * and app activation is logged.
 */
package bb.app.wearstore;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class Application__General extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Metrica
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(
                getResources().getString(R.string.yandex_metrika)).
                setLogEnabled().
                build();

        YandexMetrica.activate(this, config);

        // Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }
}
