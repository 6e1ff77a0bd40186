/*
 * Callback for unsubscribeFromTopic; receives the topic and whether unsubscribing succeeded.
 */
package com.obtefen.firebaseRemoteNotifications;

public interface IUnsubscribeFromTopicHandler {
    void OnUnsubscribeRequestCompleted(String topic, boolean success);
}
