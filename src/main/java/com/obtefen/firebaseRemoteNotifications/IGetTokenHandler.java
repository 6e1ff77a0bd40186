/*
 * Callback for retrieveToken; receives the FCM token, or null on failure.
 */
package com.obtefen.firebaseRemoteNotifications;

public interface IGetTokenHandler {
    void OnTokenRequestCompleted(String token);
}
