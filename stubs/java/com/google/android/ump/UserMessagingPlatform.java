// Plain stand-in for Google's User Messaging Platform (UMP) consent SDK: only what the plugin calls.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/** Entry points: the stored consent information and a plain consent dialog. */
public final class UserMessagingPlatform {
    /** FormError code for a call the SDK cannot serve (here: the activity is finishing). */
    private static final int INVALID_OPERATION = 3;

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Reports a FormError if the activity is finishing; null at once if consent is not required or
     * already obtained; otherwise shows a consent dialog on the activity (call on its UI thread) and,
     * when it is dismissed, stores consent as obtained and reports null.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        if (activity.isFinishing()) {
            listener.onConsentFormDismissed(
                    new FormError(INVALID_OPERATION, "The activity is finishing; no consent form shown."));
            return;
        }
        final ConsentInformation info = getConsentInformation(activity);
        final int status = info.status();
        if (status == ConsentInformation.STATUS_NOT_REQUIRED || status == ConsentInformation.STATUS_OBTAINED) {
            listener.onConsentFormDismissed(null);
            return;
        }
        // A fixed local dialog with one button stands in for the form UMP loads from its server,
        // so the only way to close it is to consent.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("This app asks your consent to use your data for ads.")
                .setCancelable(false)
                .setPositiveButton("Consent", (d, which) -> d.dismiss())
                .create();
        dialog.setOnDismissListener(d -> {
            info.setStatus(ConsentInformation.STATUS_OBTAINED);
            listener.onConsentFormDismissed(null);
        });
        dialog.show();
    }
}
