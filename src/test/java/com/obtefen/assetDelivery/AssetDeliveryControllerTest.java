/*
 * Tests AssetDeliveryController through the game activity that creates it. Setup writes a pack
 * named levels into the asset-pack store folder. Each test then calls the controller and idles the
 * main looper so that queued callbacks run, and every callback appends one string to log. The
 * assertions compare the whole log against the expected sequence of data locations, states,
 * download updates or dialog answers. The levels pack holds two files of 5 and 3 bytes, which is
 * why totals read 8.
 */
package com.obtefen.assetDelivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackManager;
import com.obtefen.main.CustomMainUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test itself answers the controller's callbacks; each answer becomes one line of log. */
@RunWith(RobolectricTestRunner.class)
public class AssetDeliveryControllerTest implements IAssetPackDataResponse, IAssetPackStateResponse,
        IAssetPackStateUpdated, IConfirmationDialogResponse {
    private final List<String> log = new ArrayList<>();
    private CustomMainUnityActivity game;
    private AssetDeliveryController controller;

    @Before
    public void startGameWithAPackInTheStore() throws IOException {
        // setup() runs create, start and resume, so the controller exists before any test uses it.
        game = Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get();
        controller = (AssetDeliveryController) game.getAssetDeliveryController();
        // The 5-byte file written here and the 3-byte levels/more.bin beside it make up the 8
        // bytes the assertions expect for this pack.
        offer("levels", "12345");
        write(new File(AssetPackManager.storeFolder(game), "levels/more.bin"), "678");
    }

    private void offer(String pack, String data) throws IOException {
        // The store keeps each pack's main file under <pack>/assetpack/<pack>. After a fetch,
        // getAssetPacksData reports the location of that file's content.
        write(new File(AssetPackManager.storeFolder(game), pack + "/assetpack/" + pack), data);
    }

    private static void write(File file, String data) throws IOException {
        // mkdirs creates the pack folders on the first write. Its result is not checked, so a
        // failure shows up as an IOException from the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        // The controller's callbacks are posted to the main looper. Without idling, none of them
        // would have run when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchedPackGivesItsDataLocationOthersFail() {
        // Data requests answer at once, without idling, so the log keeps the order of the calls.
        // Before any fetch the pack has no location. A null name is reported with an empty name,
        // just like "".
        controller.getAssetPacksData("levels", this);
        controller.getAssetPacksData(null, this);
        controller.getAssetPacksData("", this);
        controller.fetchAssetPack("levels");
        idle();
        controller.getAssetPacksData("levels", this);
        assertEquals(asList("no data 'levels'", "no data ''", "no data ''", "data levels 12345"), log);
    }

    @Test
    public void stateGoesFromNotInstalledToCompletedUnknownPackFailsWithItsCode() {
        // A null name fails at once with the controller's own code. It is logged first, ahead of
        // the state for levels, which only arrives after idling.
        controller.getAssetPacksStates(null, this);
        controller.getAssetPacksStates("levels", this);
        idle();
        controller.fetchAssetPack("levels");
        idle();
        controller.getAssetPacksStates("levels", this);
        // An unknown pack fails with the store's PACK_UNAVAILABLE code, not the controller's own
        // code.
        controller.getAssetPacksStates("nope", this);
        idle();
        // status 8 NOT_INSTALLED, 4 COMPLETED; -2 PACK_UNAVAILABLE, -100 the controller's own code
        assertEquals(asList("state failed '' -100", "state levels 8 0/8", "state levels 4 8/8",
                "state failed 'nope' -2"), log);
    }

    @Test
    public void fetchReportsToThePackHandlerOnlyWhileListenerAndHandlerAreThere() throws IOException {
        // Updates reach a pack's handler only while the download listener is registered. The
        // second half of this test removes each condition in turn.
        assertTrue(controller.registerDownloadListener());
        assertTrue(controller.registerDownloadListener()); // replaces the first: no update twice
        assertTrue(controller.addDownloadStateUpdateHandler("levels", this));
        assertTrue(controller.fetchAssetPack("levels"));
        idle();
        // 1 PENDING, 2 DOWNLOADING (one file a step: 5 bytes, then 3), 4 COMPLETED
        assertEquals(asList("update levels 1 0/8", "update levels 2 5/8", "update levels 2 8/8",
                "update levels 4 8/8"), log);

        // Second half: music is fetched while the listener is off, and voices is fetched after its
        // handler was removed. Neither fetch may add to the log.
        log.clear();
        offer("music", "1");
        offer("voices", "2");
        controller.addDownloadStateUpdateHandler("music", this);
        controller.addDownloadStateUpdateHandler("voices", this);
        assertTrue(controller.unregisterDownloadListener());
        controller.fetchAssetPack("music");
        idle();
        controller.registerDownloadListener();
        assertTrue(controller.removeDownloadStateUpdateHandler("voices"));
        controller.fetchAssetPack("voices");
        idle();
        assertEquals(Collections.emptyList(), log);
    }

    @Test
    public void fetchOfAPackTheStoreLacksReportsFailed() {
        controller.registerDownloadListener();
        // This lambda handler also logs the error code, which the test's own onStateUpdated leaves
        // out.
        controller.addDownloadStateUpdateHandler("nosuchpack", (name, error, status, bytes, total, percent, available, installed, update) ->
                log.add("update " + name + " " + status + " " + error + " " + bytes + "/" + total));
        assertTrue(controller.fetchAssetPack("nosuchpack"));
        idle();
        assertEquals(asList("update nosuchpack 5 -2 0/0"), log); // 5 FAILED, -2 PACK_UNAVAILABLE
    }

    @Test
    public void secondHandlerForAPackIsRefused() {
        assertTrue(controller.addDownloadStateUpdateHandler("levels", this));
        // The refused handler must not replace the first one. The pack's updates keep going to
        // this test's onStateUpdated.
        assertFalse(controller.addDownloadStateUpdateHandler("levels",
                (name, error, status, bytes, total, percent, available, installed, update) -> log.add("second")));
        controller.registerDownloadListener();
        controller.fetchAssetPack("levels");
        idle();
        assertFalse(log.contains("second"));
        // Only the last entry is checked here; the full sequence is covered by the fetch test.
        assertEquals("update levels 4 8/8", log.get(log.size() - 1));
    }

    @Test
    public void cancelReportsCanceledState() {
        controller.registerDownloadListener();
        controller.addDownloadStateUpdateHandler("levels", this);
        controller.fetchAssetPack("levels");
        // The fetch is cancelled before idling, so it never gets past PENDING. The canceled update
        // therefore still shows 0 of 8 bytes.
        assertTrue(controller.cancelAssetPackFetching("levels"));
        idle();
        assertEquals(asList("update levels 1 0/8", "update levels 6 0/8"), log); // 6 CANCELED
    }

    @Test
    public void confirmationDialogAnswersByButtonAndRefusesASecondRequest() {
        // A second request is refused while a dialog is open. Once the dialog is answered, a new
        // one can be shown.
        assertTrue(controller.showConfirmationDialog(this));
        assertFalse(controller.showConfirmationDialog(this));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.showConfirmationDialog(this));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(asList("accepted", "canceled"), log);
    }

    private static void press(int button) {
        // Takes the most recently shown dialog, so each press answers the dialog opened just
        // before it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling lets any posted answer run before the next request or assertion.
        idle();
    }

    // ---- the controller's callbacks ----

    @Override
    public void onSuccess(String name, String path, long offset, long size) {
        // Reads exactly size bytes starting at offset, the slice the controller reported. A wrong
        // offset or size shows up as different text in the log.
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] data = new byte[(int) size];
            file.seek(offset);
            file.readFully(data);
            log.add("data " + name + " " + new String(data, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An unreadable location is logged rather than thrown, so the failed assertion shows
            // what went wrong.
            log.add("data " + name + " unreadable: " + e);
        }
    }

    @Override
    public void onFailure(String name, String message) {
        // The message is left out so the log does not depend on its wording.
        log.add("no data '" + name + "'");
    }

    @Override
    public void onSuccess(String name, int error, int status, long bytes, long total, int percent,
                          String available, String installed, int update) {
        // Only the name, status and byte counts are logged; the other fields are left out.
        log.add("state " + name + " " + status + " " + bytes + "/" + total);
    }

    @Override
    public void onFailure(String name, String message, int errorCode) {
        // Logs the error code and ignores the message text.
        log.add("state failed '" + name + "' " + errorCode);
    }

    @Override
    public void onStateUpdated(String name, int error, int status, long bytes, long total, int percent,
                               String available, String installed, int update) {
        log.add("update " + name + " " + status + " " + bytes + "/" + total);
    }

    @Override
    public void onAccepted() {
        log.add("accepted");
    }

    @Override
    public void onCanceled() {
        log.add("canceled");
    }

    /**
     * No test expects an error line, so any onError call makes the exact log comparison fail.
     */
    @Override
    public void onError(int resultCode) {
        log.add("error " + resultCode);
    }
}
