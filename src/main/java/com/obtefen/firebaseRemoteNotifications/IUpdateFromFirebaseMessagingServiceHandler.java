/*
 * Receives token updates and notification data JSON forwarded by
 * FirebaseRemoteNotificationsManager.
 */
package com.obtefen.firebaseRemoteNotifications;

public interface IUpdateFromFirebaseMessagingServiceHandler {
    void OnTokenReceived(String token);

    void OnRemoteNotificationReceived(String dataJsonStr);
}
