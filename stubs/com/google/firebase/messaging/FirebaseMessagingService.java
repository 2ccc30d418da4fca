// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served here): the Service
// the app extends; messages reach it by a call to onMessageReceived, new tokens by onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
