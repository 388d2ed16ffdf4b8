package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging, which can't be had here: there is no push service, so
 * subscribing to a topic only records the topic name, without the old "/topics/" prefix.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> subscribedTopics = Collections.synchronizedSet(new LinkedHashSet<String>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        subscribedTopics.add(topic);
    }

    /**
     * The live set of topics subscribed so far, in subscription order; a test may clear it.
     */
    public Set<String> getSubscribedTopics() {
        return subscribedTopics;
    }
}
