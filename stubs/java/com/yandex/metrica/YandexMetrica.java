/*
 * Stand-in for the Yandex Metrica analytics SDK: its server can't be reached here, so these calls
 * only take their arguments and send nothing.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;

public final class YandexMetrica {

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void onResumeActivity(Activity activity) {
    }

    public static void onPauseActivity(Activity activity) {
    }
}
