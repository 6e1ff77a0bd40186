// Plain stand-in for Google's User Messaging Platform (UMP) consent SDK: only what the plugin calls.
package com.google.android.ump;

/** Holds the listener type of the consent form; the form itself is the dialog UserMessagingPlatform shows. */
public interface ConsentForm {
    /**
     * The UMP ConsentForm also has a show method, which this stub leaves out.
     */
    interface OnConsentFormDismissedListener {
        /** error is null when the form was dismissed or not needed. */
        void onConsentFormDismissed(FormError error);
    }
}
