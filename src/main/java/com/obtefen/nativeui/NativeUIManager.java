/*
 * Shows Android alert dialogs and toasts on one activity, runs the consent-information flow of the
 * User Messaging Platform, and starts the in-app review flow. Every method works on the activity
 * given to the constructor. The dialog methods report button clicks with the caller's id. The
 * consent and review methods return at once and report their outcome later through handler
 * interfaces. LOG_TAG is shared, and the activity logs under it as well.
 */
package com.obtefen.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class NativeUIManager {
    final public static String LOG_TAG = "EdkonNativePlugin";
    final private Activity _activity;

    public NativeUIManager(final Activity activity) {
        _activity = activity;
    }

    public void showInfoPopup(final String title, final String msg, final String okBtnTxt, final int id, final InfoPopupResultHandler handler)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Not cancelable, so back presses and outside taps leave it open; only the button closes
        // it and reports the id.
        builder.setCancelable(false);

        builder.setPositiveButton(okBtnTxt, (dialog, which) -> {
            dialog.dismiss();
            // The handler is optional; without it the dialog still closes.
            if (handler != null) {
                handler.onOKBtnClickedHandler(id);
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Works like showInfoPopup but adds a negative button. The same id is passed to whichever
     * callback fires, so one handler can tell several popups apart.
     */
    public void showAskPopup(final String title, final String msg, final String okBtnTxt, final String noBtnTxt, final int id, final InfoPopupResultHandler handler)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);

        builder.setPositiveButton(okBtnTxt, (dialog, which) -> {
            dialog.dismiss();
            if (handler != null) {
                handler.onOKBtnClickedHandler(id);
            }
        });

        builder.setNegativeButton(noBtnTxt, (dialog, which) -> {
            dialog.dismiss();
            if (handler != null) {
                handler.onNOBtnClickedHandler(id);
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void showToast(final String msg, final int duration)
    {
        // The duration goes straight to Toast.makeText, which takes Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        Toast.makeText(_activity, msg, duration).show();
    }

    /**
     * The handler is not null-checked. An exception while building the request reports code -1,
     * and one thrown inside the success callback reports -2, so callers can tell the two apart. A
     * failed update reports the platform's own error code, and a failed load or show goes to
     * onLoadAndShowConsentFormError.
     */
    public void requestConsentInformationForm(final ConsentInformationUpdateHandler handler)
    {
        Log.i(LOG_TAG, "[NativeUIManager.requestConsentInformationForm]");

        try
        {
            final ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
            // Marks the request as not coming from a user under the age of consent.
            builder.setTagForUnderAgeOfConsent(false);
            final ConsentRequestParameters params = builder.build();
            Log.i(LOG_TAG, String.format("[NativeUIManager.requestConsentInformationForm] params=%s", params));

            final ConsentInformation ci = UserMessagingPlatform.getConsentInformation(_activity);
            Log.i(LOG_TAG, String.format("[NativeUIManager.requestConsentInformationForm] ci=%s", ci));

            ci.requestConsentInfoUpdate(_activity, params,
                () -> {
                    try
                    {
                        Log.i(LOG_TAG, "[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateSuccessListener]");

                        // The form is shown only when the platform says one is required. A null
                        // error means either that the form was dismissed or that no form was
                        // needed, and both cases reach onConsentFormDismissed.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(_activity, err -> {
                            if (err != null)
                            {
                                Log.e(LOG_TAG, String.format("[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateSuccessListener] Consent gathering failed. LoadAndShowErrorCode=%s, LoadAndShowErrorMsg=%s", err.getErrorCode(), err.getMessage()));
                                handler.onLoadAndShowConsentFormError(err.getErrorCode(), err.getMessage());
                            }
                            else {
                                Log.i(LOG_TAG, "[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateSuccessListener OnConsentFormDismissedListener] Consent has been gathered");
                                handler.onConsentFormDismissed();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        final String msg = String.format("[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateSuccessListener] Exception! %s. Msg=%s", e.getClass().getName(), e.getMessage());
                        Log.e(LOG_TAG, msg);
                        e.printStackTrace();
                        handler.onRequestConsentError(-2, msg);
                    }

                }, err -> {
                    Log.e(LOG_TAG, String.format("[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateFailureListener] Consent gathering failed. RequestConsentErrorCode=%s, RequestConsentErrorMsg=%s", err.getErrorCode(), err.getMessage()));
                    handler.onRequestConsentError(err.getErrorCode(), err.getMessage());
                });
        }
        catch (Exception e) {
            final String msg = String.format("[NativeUIManager.requestConsentInformationForm] Exception! %s. Msg=%s", e.getClass().getName(), e.getMessage());
            Log.e(LOG_TAG, msg);
            e.printStackTrace();
            handler.onRequestConsentError(-1, msg);
        }
    }

    public void resetConsentInformation()
    {
        Log.i(LOG_TAG, "[NativeUIManager.resetConsentInformation]");
        // Clears the stored consent state, so the next consent request starts over from an unknown
        // status.
        UserMessagingPlatform.getConsentInformation(_activity).reset();
    }

    public void requestRateUsPopup(final RequestRateUsPopupHandler handler)
    {
        Log.i(LOG_TAG, "[NativeUIManager.requestRateUsPopup]");

        // Runs in two steps: requestReviewFlow obtains a ReviewInfo, then launchReviewFlow shows
        // it. Every path ends in exactly one onSuccess or onFailure call on the handler, which is
        // not null-checked.
        final ReviewManager manager = ReviewManagerFactory.create(_activity);
        final Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                final ReviewInfo reviewInfo = task.getResult();

                Log.i(LOG_TAG, String.format("[NativeUIManager.requestRateUsPopup requestReviewFlow] SUCCESS! describeContents=%s", reviewInfo.describeContents()));

                final Task<Void> flow = manager.launchReviewFlow(_activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // Success only means the flow finished; the Play review API does not tell
                    // whether the dialog appeared or a review was left.
                    if (flow.isSuccessful()) {
                        handler.onSuccess();
                    } else {
                        handler.onFailure();
                    }
                });
            } else {
                // The failure branches differ only in what they log, and a Play review error code
                // is logged when one exists. Each branch ends in onFailure.
                final Exception e = task.getException();
                if (e != null) {
                    if (e instanceof ReviewException) {
                        final ReviewException rE = (ReviewException) e;
                        final int reviewErrorCode = rE.getErrorCode();
                        final String msg = rE.getMessage();
                        Log.e(LOG_TAG, String.format("[NativeUIManager.requestRateUsPopup] FAILURE! reviewErrorCode=%s, msg=%s", reviewErrorCode, msg));
                        e.printStackTrace();
                        handler.onFailure();
                    } else {
                        Log.e(LOG_TAG, String.format("[NativeUIManager.requestRateUsPopup] FAILURE! msg=%s", e.getMessage()));
                        e.printStackTrace();
                        handler.onFailure();
                    }
                } else {
                    Log.e(LOG_TAG, "[NativeUIManager.requestRateUsPopup] FAILURE but exception is null!");
                    handler.onFailure();
                }
            }
        });
    }
}
