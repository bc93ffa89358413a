/*
 * Handles the install-referrer broadcast. The intent's "referrer" extra is saved under "referrer"
 * in the default shared preferences, then logged to Firebase Analytics as an install_from_referrer
 * event.
 */
package bb.app.wearstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Receiver__InstallReferrer extends BroadcastReceiver {
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously before the receiver returns; if the extra is absent,
        // putString with null removes the key.
        prefs.edit().putString("referrer", referrer).commit();

        Bundle data = new Bundle();
        data.putString("referrer", referrer);
        FirebaseAnalytics.getInstance(context).logEvent("install_from_referrer", data);
    }
}
