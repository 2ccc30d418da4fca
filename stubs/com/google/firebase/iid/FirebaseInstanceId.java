// Stand-in for Firebase Instance ID (not served here): no Google server hands out tokens, so the
// token is made here once per install and kept in the app's shared preferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = FirebaseInitProvider.applicationContext()
                .getSharedPreferences("com.google.firebase.iid", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Nothing here replaces a stored token, whereas Firebase may refresh a token and
            // report the new one through onNewToken.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        String t = token;
        return Tasks.forResult(() -> t);
    }
}
