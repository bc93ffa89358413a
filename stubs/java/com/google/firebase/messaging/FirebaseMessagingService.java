/*
 * Stand-in for Firebase Cloud Messaging's service base class: no push server can be reached here,
 * so nothing calls onNewToken but a test acting as the push service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each new token of this app's install. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
