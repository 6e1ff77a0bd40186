/*
 * Robolectric tests of NativeUIManager on a set-up game activity. The test class implements the
 * popup, consent and rate-us handler interfaces itself and records each callback as a string in
 * events, so each test compares one ordered list. press clicks a button of the latest AlertDialog
 * and checks that the dialog could not be cancelled and that it closed. The consent test relies on
 * the consent state that the manager keeps across calls: the first request shows a form, later
 * requests answer at once until a reset, and a finishing activity gets an error instead.
 */
package com.obtefen.nativeui;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Toast;

import com.obtefen.main.CustomMainUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeUIManagerTest implements InfoPopupResultHandler, ConsentInformationUpdateHandler, RequestRateUsPopupHandler {
    /**
     * Callbacks from all three handler interfaces go into one list, so their relative order is
     * checked too.
     */
    private final List<String> events = new ArrayList<>();
    private CustomMainUnityActivity activity;
    private NativeUIManager ui;

    @Override public void onOKBtnClickedHandler(int id) { events.add("ok " + id); }
    @Override public void onNOBtnClickedHandler(int id) { events.add("no " + id); }
    @Override public void onConsentFormDismissed() { events.add("dismissed"); }
    @Override public void onLoadAndShowConsentFormError(int code, String msg) { events.add("form error " + code); }
    @Override public void onRequestConsentError(int code, String msg) { events.add("request error " + code); }
    @Override public void onFailure() { events.add("rate failure"); }
    @Override public void onSuccess() { events.add("rate success"); }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get();
        ui = (NativeUIManager) activity.getNativeUIManager();
    }

    /** Presses a button of the showing dialog, which only that button may close. */
    private AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(button).performClick();
        // The click handler's work is posted, so the looper is idled before the dialog's state and
        // the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void popupsReportTheirIdByButton() {
        ui.showInfoPopup("Info", "msg", "OK", 4, this);
        press(AlertDialog.BUTTON_POSITIVE);
        ui.showAskPopup("Ask", "msg", "Yes", "No", 5, this);
        press(AlertDialog.BUTTON_POSITIVE);
        ui.showAskPopup("Ask", "msg", "Yes", "No", 6, this);
        press(AlertDialog.BUTTON_NEGATIVE);
        // A null handler still lets the dialog close, and that press adds no event, which is why
        // only three entries are expected.
        ui.showAskPopup("Ask", "msg", "Yes", "No", 7, null);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("ok 4", "ok 5", "no 6"), events);
    }

    @Test
    public void toastShows() {
        ui.showToast("Saved", Toast.LENGTH_LONG);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void consentFormShownWhenNeededReportedDismissedAndReset() {
        ui.requestConsentInformationForm(this);
        shadowOf(Looper.getMainLooper()).idle();
        // The form is showing but nothing is reported until it is dismissed.
        assertEquals(Arrays.asList(), events);
        AlertDialog form = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("dismissed"), events);

        ui.requestConsentInformationForm(this);   // consent obtained: no form, answered at once
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the old form, which proves no new form was shown.
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("dismissed", "dismissed"), events);

        ui.resetConsentInformation();             // asked again after a reset
        ui.requestConsentInformationForm(this);
        shadowOf(Looper.getMainLooper()).idle();
        // After the reset, a new form dialog appears rather than the old one.
        assertNotSame(form, press(AlertDialog.BUTTON_POSITIVE));

        activity.finish();                        // a finishing activity gets the SDK's error
        ui.requestConsentInformationForm(this);
        shadowOf(Looper.getMainLooper()).idle();
        // The finishing activity gets error code 3 through onLoadAndShowConsentFormError, and no
        // dialog is shown for it.
        assertEquals(Arrays.asList("dismissed", "dismissed", "dismissed", "form error 3"), events);
    }

    @Test
    public void rateUsReportsWhatTheReviewLibraryAnswers() {
        ui.requestRateUsPopup(this);
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the review flow fails, so the handler's onFailure is what runs.
        assertEquals(Arrays.asList("rate failure"), events);   // ReviewException -1: no Play Store here
    }
}
