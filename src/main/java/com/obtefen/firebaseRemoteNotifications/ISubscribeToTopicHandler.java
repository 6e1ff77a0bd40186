/*
 * Callback for subscribeToTopic; receives the topic and whether subscribing succeeded.
 */
package com.obtefen.firebaseRemoteNotifications;

public interface ISubscribeToTopicHandler {
    void OnSubscribeRequestCompleted(String topic, boolean success);
}
