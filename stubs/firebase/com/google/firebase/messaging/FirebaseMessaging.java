// Stand-in for Firebase Cloud Messaging's client (Google's push service and a Google project's
// keys can't be had here). It keeps the topics it is given and completes each request at once;
// a push is delivered by calling the messaging service's onMessageReceived, as the host would.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics this install follows. */
    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(topics);
    }
}
