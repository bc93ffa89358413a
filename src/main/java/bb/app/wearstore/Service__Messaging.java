package bb.app.wearstore;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Hands each new push token to Activity__General through the local "tokenReceiver" broadcast,
 * where it is stored and sent with get_user.
 */
public class Service__Messaging extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Intent intent = new Intent("tokenReceiver");
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
