/*
 * Robolectric tests of ObbManager as FirstActivity uses it when expansion files are split out: it
 * checks for the main OBB file, asks for storage permissions through explanatory popups, starts
 * and binds CustomDownloaderService, and turns the downloader's messages into toasts, a
 * cellular-data question, a progress display and finally the start of the game. Permission answers
 * are sent back through receiveResult in the same form the system uses. For the download states,
 * the test itself plays the service: a Messenger handler captures the client messenger from
 * MSG_REQUEST_CLIENT_UPDATE, records every other message in toService, and sends states back
 * through that client. ExitGuard turns an attempt to close the app into an exception.
 */
package com.obtefen.obbmanager;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller.*;
import static com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE;
import static com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS;
import static com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller.PARAM_FLAGS;
import static com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller.PARAM_MESSENGER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtefen.ExitGuard;
import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.FirstActivity;
import com.obtefen.main.R;
import com.obtefen.obbmanager.downloader_library.DownloadProgressInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObbManagerTest {
    /**
     * The expected main OBB name; creating this file in the OBB directory is what makes the check
     * pass.
     */
    private static final String OBB = "main.1.com.obtefen.main.obb"; // main file of versionCode 1
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<FirstActivity> controller;
    private FirstActivity first;
    /**
     * Records the messages sent to the test's own service handler, as "flags N" or "continue", in
     * the order they arrive.
     */
    private final List<String> toService = new ArrayList<>(); // when the test plays the service
    private Messenger client;

    @Before
    public void launch() throws Exception {
        // Gives the shadow environment an external directory so getObbDir returns a usable path.
        ShadowEnvironment.addExternalDir("sd");
        controller = Robolectric.buildActivity(FirstActivity.class).setup();
        first = controller.get();
        // Consumes the game start made by setup, so later checks only see what ObbManager starts.
        shadowOf(first).getNextStartedActivity(); // this build has no expansion files: game started
    }

    @After
    public void tearDown() {
        ExitGuard.remove();
        // The file is removed by hand because the external directory outlives the test and would
        // make the next test find an OBB.
        new File(first.getObbDir(), OBB).delete(); // the external dir outlives the test
        controller.destroy();
    }

    /** As FirstActivity.onCreate does with the split option on. */
    private void startSplit() {
        // The same activity fills all three collaborator slots, as it does in FirstActivity.
        ObbManager obb = new ObbManager(first, first, first, "key");
        obb.initView(R.id.gameLogo, R.id.obbDownloadingInfo, R.id.obbDownloadingProgressBar);
        obb.checkAndRequestNeededPermissions(true);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's answer to the last permission request, delivered the way the system does. */
    private void answer(String permission, int result) {
        // Checks that the permission being answered is the one last requested, then grants it when
        // the answer is granted so that later permission checks agree with the result.
        assertEquals(permission, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        if (result == PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        String[] names = {permission};
        shadowOf(first).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(names),
                Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private void click(int button, int titleRes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The title check makes sure the right popup is showing before its button is pressed.
        assertEquals(first.getString(titleRes), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private Intent startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CustomDownloaderService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private void assertGameStarted() {
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(CustomMainUnityActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Both permissions held: straight on to the download service. */
    private Intent startWithPermissionsHeld() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        startSplit();
        return startedService();
    }

    /** Back in front (after the permission dialog): the client binds the service, answered by binder. */
    private void connect(IBinder binder) {
        // Any bind to CustomDownloaderService is answered with the given binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CustomDownloaderService.class), binder);
        // The client binds when the activity comes back to the front, so a pause and resume cycle
        // triggers the bind.
        controller.pause().resume();
        idle();
    }

    /** The test plays the download service, to report what the refusing stand-in never reaches. */
    private void downloadFromTestService() {
        startWithPermissionsHeld();
        // The handler runs on the main looper, so each message only arrives once the test idles.
        connect(new Messenger(new Handler(Looper.getMainLooper(), m -> {
            if (m.what == MSG_REQUEST_CLIENT_UPDATE) {
                // The client sends its messenger with MSG_REQUEST_CLIENT_UPDATE; it is kept so the
                // test can send states and progress back.
                client = m.getData().getParcelable(PARAM_MESSENGER);
            } else {
                toService.add(m.what == MSG_SET_DOWNLOAD_FLAGS ? "flags " + m.getData().getInt(PARAM_FLAGS) : "continue");
            }
            return true;
        })).getBinder());
    }

    private void sendState(int state) throws Exception {
        Message m = Message.obtain(null, MSG_ON_DOWNLOAD_STATE_CHANGED);
        m.getData().putInt(PARAM_NEW_STATE, state);
        client.send(m);
        idle();
    }

    @Test
    public void obbPresentStartsTheGame() throws Exception {
        File obbDir = first.getObbDir();
        assertTrue(obbDir.mkdirs() || obbDir.isDirectory());
        assertTrue(new File(obbDir, OBB).createNewFile());
        startSplit();
        // With the OBB present, the game starts at once and no popup is shown.
        assertGameStarted();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noObbAsksReadThenWriteThenStartsTheServiceUnboundOnStop() {
        startSplit();
        // Read storage gets an explanatory popup before the system request.
        click(BUTTON_POSITIVE, R.string.ErrorsInfoTitles_READ_EXTERNAL_STORAGE);
        answer(READ_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        // Write storage is requested straight away with no second popup, because no rationale is
        // due for it.
        answer(WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED); // no rationale due: requested directly
        startedService();
        controller.pause().resume();
        // Resuming binds the service once; stopping must unbind exactly that connection.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertEquals(1, bound.size());
        controller.pause().stop();
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void writeRationalePopupRequestsWrite() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // With read storage already held and a rationale due for write, the first popup is the one
        // for write storage.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        startSplit();
        click(BUTTON_POSITIVE, R.string.ErrorsInfoTitles_WRITE_EXTERNAL_STORAGE);
        answer(WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        startedService();
    }

    @Test
    public void refusalShowsRejectedPopupWhoseOkClosesTheApp() {
        startSplit();
        click(BUTTON_POSITIVE, R.string.ErrorsInfoTitles_READ_EXTERNAL_STORAGE);
        // A denied read shows the rejected popup, and its OK closes the app before any service has
        // started.
        answer(READ_EXTERNAL_STORAGE, PERMISSION_DENIED);
        ExitGuard.install();
        try {
            click(BUTTON_POSITIVE, R.string.ErrorsInfoTitles_USER_REJECTED_OBB_PERMISSIONS);
            fail("the app was not closed");
        } catch (ExitGuard.ExitCalled e) {
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void unlicensedAnswerShowsToastAndClosesTheApp() {
        Intent started = startWithPermissionsHeld();
        // The real service is created and started from the intent the client sent, and its own
        // binder is used for the connection.
        CustomDownloaderService service = Robolectric.buildService(CustomDownloaderService.class, started)
                .create().startCommand(0, 1).get();
        ExitGuard.install();
        try {
            connect(service.onBind(started));
            fail("the app was not closed");
        } catch (ExitGuard.ExitCalled e) {
            // The failure is shown as a toast with the error code before the app closes.
            assertEquals("Failed with error code '15'", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pauseStatesShowTheirToast() throws Exception {
        downloadFromTestService();
        String[] names = {"PAUSED_BY_REQUEST", "PAUSED_ROAMING", "PAUSED_SDCARD_UNAVAILABLE", null, null,
                "PAUSED_NEED_WIFI", "PAUSED_WIFI_DISABLED", "PAUSED_NETWORK_SETUP_FAILURE", "PAUSED_NETWORK_UNAVAILABLE"};
        // Index i stands for state i+2; the null entries at indexes 3 and 4 are states 5 and 6,
        // which bring up a dialog instead of a toast.
        for (int i = 0; i < names.length; i++) { // STATE_PAUSED_* are 2..10; 5 and 6 ask instead
            if (names[i] != null) {
                sendState(i + 2);
                assertEquals(names[i], ShadowToast.getTextOfLatestToast());
            }
        }
        // None of the pause states starts the game.
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void cellularStatesAskOnceYesAllowsCellularAndContinuesNoWaits() throws Exception {
        downloadFromTestService();
        sendState(5); // STATE_PAUSED_NEED_CELLULAR_PERMISSION
        sendState(6); // STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
        // States 5 and 6 sent back to back show only one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(BUTTON_NEGATIVE, R.string.ErrorsInfoTitles_USE_MOBILE_INTERNET_FOR_DOWNLOADING);
        // Answering No sends nothing to the service, so the download keeps waiting.
        assertTrue(toService.isEmpty());
        // After No, the next cellular state asks again.
        sendState(6);
        click(BUTTON_POSITIVE, R.string.ErrorsInfoTitles_USE_MOBILE_INTERNET_FOR_DOWNLOADING);
        // Yes first sets download flag 1 and then tells the service to continue.
        assertEquals(List.of("flags 1", "continue"), toService);
    }

    @Test
    public void progressFillsTextAndBarThenCompletionStartsTheGame() throws Exception {
        downloadFromTestService();
        Message m = Message.obtain(null, MSG_ON_DOWNLOAD_PROGRESS);
        // Worked numbers: 104,857,600 bytes divided by 1,048,576 is 100.0, 52,428,800 gives 50.0,
        // and the speed of 2048 shows as 2048 / 1024 = 2.0.
        m.getData().putParcelable(PARAM_PROGRESS, new DownloadProgressInfo(104857600, 52428800, 0, 2048));
        client.send(m);
        idle();
        TextView info = first.findViewById(R.id.obbDownloadingInfo);
        ProgressBar bar = first.findViewById(R.id.obbDownloadingProgressBar);
        assertEquals("50.0/100.0 mb (2.0 mb/sec)", info.getText().toString());
        // The bar takes the raw byte counts, not the megabyte figures.
        assertEquals(104857600, bar.getMax());
        assertEquals(52428800, bar.getProgress());
        assertNull(shadowOf(first).getNextStartedActivity());
        // Only the completed state starts the game; progress messages alone never do.
        sendState(1); // STATE_COMPLETED
        assertGameStarted();
    }
}
