// Plain stand-in for Google's User Messaging Platform (UMP) consent SDK: only what the plugin calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Consent state kept in the app's SharedPreferences file "ump_consent", key "consent_status", as an
 * int: 0 unknown, 1 not required, 2 required (not yet obtained), 3 obtained. A host may store 1 there
 * to play a user for whom no consent is required.
 */
public final class ConsentInformation {
    static final String PREFS = "ump_consent";
    static final String KEY_STATUS = "consent_status";
    static final int STATUS_UNKNOWN = 0;
    static final int STATUS_NOT_REQUIRED = 1;
    static final int STATUS_REQUIRED = 2;
    static final int STATUS_OBTAINED = 3;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Settles an unknown state as "required" (there is no server to ask) and answers success on the
     * main thread.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // The activity and params are ignored and onFailure is never called, whereas the UMP SDK
        // can report a failed update.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (status() == STATUS_UNKNOWN) {
                setStatus(STATUS_REQUIRED);
            }
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    /** Forgets the stored consent state. */
    public void reset() {
        prefs.edit().clear().apply();
    }

    /**
     * Package-private here, while the UMP SDK exposes the status through a public
     * getConsentStatus().
     */
    int status() {
        return prefs.getInt(KEY_STATUS, STATUS_UNKNOWN);
    }

    void setStatus(int status) {
        prefs.edit().putInt(KEY_STATUS, status).apply();
    }
}
