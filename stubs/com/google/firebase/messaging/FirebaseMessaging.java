// Stand-in for Firebase Cloud Messaging (not served here): no message server is reached, so a
// subscription is only recorded.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new ConcurrentSkipListSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i("FirebaseMessaging", "Subscribed to topics " + topics);
        // Already complete when returned; Firebase's task completes only after the server accepts
        // the subscription.
        return Tasks.forResult(null);
    }
}
