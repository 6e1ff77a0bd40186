/*
 * Runs the startup check for the app's expansion (OBB) file. If the app is split and the main file
 * for the current version code is missing, it asks for read and then write external-storage
 * permission, starts the download service, shows progress, and then tells the game controller to
 * start the game or close the app. Permission answers, popup button clicks and downloader
 * callbacks all come back into this one object, which dispatches on permission names, popup IDs
 * and downloader state codes. The caller constructs it, may call initView, then calls
 * checkAndRequestNeededPermissions. The events bridge's onResume and onStop connect and disconnect
 * the downloader client stub.
 */
package com.obtefen.obbmanager;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Messenger;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.nativeui.InfoPopupResultHandler;
import com.obtefen.nativeui.NativeUIManager;
import com.obtefen.obbmanager.downloader_library.DownloadProgressInfo;
import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;
import com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller;
import com.obtefen.obbmanager.downloader_library.Helpers;
import com.obtefen.obbmanager.downloader_library.IDownloaderClient;
import com.obtefen.obbmanager.downloader_library.IDownloaderService;
import com.obtefen.obbmanager.downloader_library.IStub;
import com.obtefen.permissionsmanager.IPermissionRequestHandler;
import com.obtefen.permissionsmanager.PermissionsManager;

import java.util.Locale;

/**
 * Manager that is responsible for downloading and checking application OBB
 * files.<br>
 */
public class ObbManager
        implements
            IActivityEventsListener,
            InfoPopupResultHandler,
            IPermissionRequestHandler,
            IDownloaderClient,
            IDownloaderClientStubHandler {
    /**
     * A static log tag for the class.<br>
     */
    public static final String LOG_TAG = "EdkonNativePlugin";
    /**
     * File where game logo for first showing activity is.<br>
     */
    private static final String GAME_LOGO_RES_NAME = "game_logo_for_first_activity";
    /**
     * ID for permissions reject popup.<br>
     */
    private static final int PERMISSION_REJECTED_POPUP_ID = 3;
    /**
     * Base64Key for the publishing key.<br>
     */
    private static String base64PublicKey;
    /**
     * Obfuscator salt.<br>
     */
    static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * A constant that indicates whether permissions popups should be shown
     * even when they aren't necessary.<br>
     */
    private static final boolean FORCE_SHOW_PROVIDE_PERMISSIONS_WARNING_POPUPS = true;
    /**
     * A constant to indicate that we are going to obtain
     * READ_EXTERNAL_STORAGE permission.<br>
     */
    private static final int PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID = 1;
    /**
     * A constant to indicate that we are going to obtain
     * WRITE_EXTERNAL_STORAGE permission.<br>
     */
    private static final int PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID = 2;
    /**
     * ID for mobile internet usage confirmation popup for OBB downloading.<br>
     */
    private static final int ASK_TO_USE_MOBILE_INTERNET_POPUP_ID = 4;
    /**
     * Instance of current activity.<br>
     */
    private final Activity _activity;
    /**
     * Controller of game start and closing events.<br>
     */
    private final IGameStartCloseController _gameStartCloseCtrl;
    /**
     * Activity events bridge.<br>
     */
    private IActivityEventsBridge _activityEventsBridge;
    /**
     * A native UI manager that is responsible for showing popups and
     * toasts.<br>
     */
    private NativeUIManager _nativeUIManager;
    /**
     * A permissions manager that is responsible for dealing with run-time
     * permissions.<br>
     */
    private PermissionsManager _permissionsManager;
    /**
     * A downloader client stub that will be handled by downloader.<br>
     */
    private IStub _downloaderClientStub;
    /**
     * A remote downloader service object. Get it via
     * DownloaderServiceMarshaller.<br>
     */
    private IDownloaderService _remoteService;
    /**
     * A text view for showing downloading information.<br>
     */
    private TextView _obbDownloadingInfoTextView;
    /**
     * A progress bar for showing downloading progress.<br>
     */
    private ProgressBar _obbDownloadingProgressBar;
    /**
     * Boolean that indicates is mobile internet popup currently open.<br>
     */
    private boolean _askForMobileInternetPopupIsActive = false;
    /**
     * Contains expansion files descriptions.<br>
     */
    private XAPKFile[] _xAPKS = null;

    /**
     * Initializes a new instance of the {@link ObbManager} class.
     *
     * @param activity
     *            Instance of current activity.
     * @param activityEventsBridge
     *            Activity events bridge.
     * @param gameStartCloseCtrl
     *            Controller of game start and closing events.
     * @param publicKey
     *            Base64Key for the publishing key.
     */
    public ObbManager(Activity activity,
            IActivityEventsBridge activityEventsBridge,
            IGameStartCloseController gameStartCloseCtrl, String publicKey) {
        // The key is kept in a static field, so every new instance overwrites the value that
        // getBase64PublicKey hands to other classes in this package.
        ObbManager.base64PublicKey = publicKey;

        this._activity = activity;
        this._activityEventsBridge = activityEventsBridge;
        this._gameStartCloseCtrl = gameStartCloseCtrl;

        // The UI and permission helpers are built here, before any request can be made. The
        // permission handler is set at once, so every permission answer is routed back to
        // onPermissionRequestResponseReceived.
        this._nativeUIManager = new NativeUIManager(this._activity);
        this._permissionsManager = new PermissionsManager(this._activity,
                activityEventsBridge);
        this._permissionsManager.setPermissionRequestHandler(this);

        // If the package lookup fails, the version stays 0 and the expansion file is then looked
        // up for version 0.
        int versionNumber = 0;
        try {
            versionNumber = this._activity.getPackageManager().getPackageInfo(
                    this._activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A single main-file entry is described, using the app's version code and a size of 0. For
        // example, version code 42 makes expansionFilesDelivered ask Helpers for the main file
        // name for version 42.
        this._xAPKS = new XAPKFile[]{new XAPKFile(true, versionNumber, 0)};

        // Registration is what delivers onResume and onStop to this object. Without it, the
        // downloader stub would never connect. dispose undoes this step.
        this._activityEventsBridge.registerListener(this);
    }

    /**
     * Asks user if we can use mobile internet for OBB downloading.<br>
     */
    private void askUserIfWeCanUseMobileInternetForOBBDownloading() {
        // Two paused states, cellular permission needed and Wi-Fi disabled, both lead here, and
        // the service may report them again. This guard keeps a second ask popup from stacking on
        // one that is still open.
        if (this._askForMobileInternetPopupIsActive) {
            return;
        }

        // The log entry marks each time the ask popup is really shown, since repeat calls return
        // above.
        Log.i(ObbManager.LOG_TAG,
                "[ObbManager.askUserIfWeCanUseMobileInternetForOBBDownloading]");

        // The Yes and No buttons of this popup come back to onOKBtnClickedHandler and
        // onNOBtnClickedHandler under ASK_TO_USE_MOBILE_INTERNET_POPUP_ID.
        this._nativeUIManager
                .showAskPopup(
                        this._activity
                                .getString(R.string.ErrorsInfoTitles_USE_MOBILE_INTERNET_FOR_DOWNLOADING),
                        this._activity
                                .getString(R.string.ErrorsInfoDescr_USE_MOBILE_INTERNET_FOR_DOWNLOADING),
                        this._activity.getString(R.string.btnYes),
                        this._activity.getString(R.string.btnNo),
                        ObbManager.ASK_TO_USE_MOBILE_INTERNET_POPUP_ID, this);

        // The flag is set only after the popup is shown. Both button handlers clear it, so a later
        // paused state can ask again.
        this._askForMobileInternetPopupIsActive = true;
    }

    /**
     * This returns null until the first ObbManager has been constructed. After that it returns the
     * key passed to the most recent constructor.
     */
    static String getBase64PublicKey() {
        return base64PublicKey;
    }

    /**
     * Processes read external storage permission request result.<br>
     *
     * @param isGranted
     *            Flag indicating is permission granted or not.
     */
    private void onReadExternalStoragePermissionResult(boolean isGranted) {
        // The file check is repeated once read access is granted. Then, if the file exists, the
        // game starts without asking for write access.
        if (isGranted) {
            Log.i(ObbManager.LOG_TAG, String.format(
                    "[ObbManager.onReadExternalStoragePermissionResult] isGranted=%s!",
                    isGranted));

            // The file is still missing, so a download is needed, and that needs write access.
            if (this.expansionFilesDelivered() == false) {
                Log.i(ObbManager.LOG_TAG,
                        "[ObbManager.onReadExternalStoragePermissionResult] Has no OBB!");
                // If write access is already held, the code goes straight to the same path as a
                // granted write request, with no popup.
                if (this._permissionsManager
                        .isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Download is required, so we will proceed.
                    Log.i(ObbManager.LOG_TAG,
                            "[ObbManager.onReadExternalStoragePermissionResult] WRITE_EXTERNAL_STORAGE is already granted!");
                    this.onWriteExternalStoragePermissionResult(true);
                } else {
                    Log.i(ObbManager.LOG_TAG,
                            "[ObbManager.onReadExternalStoragePermissionResult] WRITE_EXTERNAL_STORAGE isn't granted!");
                    // If Android says a rationale should be shown, the explanatory popup comes
                    // first. Its OK button then makes the actual request in onOKBtnClickedHandler.
                    if (this._permissionsManager
                            .shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.i(ObbManager.LOG_TAG,
                                "[ObbManager.onReadExternalStoragePermissionResult] Should show request permission rationale for WRITE_EXTERNAL_STORAGE!");
                        this.showProvideWriteExternalStoragePermissionPopup();
                    } else {
                        Log.i(ObbManager.LOG_TAG,
                                "[ObbManager.onReadExternalStoragePermissionResult] Request WRITE_EXTERNAL_STORAGE!");
                        // With no rationale needed, the system permission dialog is requested
                        // directly. The answer returns through
                        // onPermissionRequestResponseReceived.
                        this._permissionsManager
                                .requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            } else {
                Log.i(ObbManager.LOG_TAG,
                        "[ObbManager.onReadExternalStoragePermissionResult] Has OBB!");
                // The file is present and readable, so no download is needed.
                this._gameStartCloseCtrl.startGame();
            }
        } else {
            // Permission has been rejected
            Log.e(ObbManager.LOG_TAG,
                    "[ObbManager.onReadExternalStoragePermissionResult] Permission has been rejected! Close the app!");
            // A refused read permission ends in the rejection popup. Its OK button closes the app.
            this.showPermissionRejectedPopup();
        }
    }

    /**
     * Processes write external storage permission request result.<br>
     *
     * @param isGranted
     *            Flag indicating is permission granted or not.
     */
    private void onWriteExternalStoragePermissionResult(boolean isGranted) {
        // Write access lets the download service store the file. tryDownloadOBB returns the
        // service's start result.
        if (isGranted) {
            Log.i(ObbManager.LOG_TAG, String.format(
                    "[ObbManager.onWriteExternalStoragePermissionResult] isGranted=%s! Try to download OBB!",
                    isGranted));

            int state = this.tryDownloadOBB(this._activity);
            Log.i(ObbManager.LOG_TAG, String.format(
                    "[ObbManager.onWriteExternalStoragePermissionResult] state=%s!",
                    state));

            // Only NO_DOWNLOAD_REQUIRED starts the game here. Any other state means a client stub
            // was created in tryDownloadOBB, and the game starts later from onDownloadStateChanged
            // when STATE_COMPLETED arrives.
            switch (state) {
                case DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED :
                    Log.i(ObbManager.LOG_TAG,
                            "[ObbManager.onWriteExternalStoragePermissionResult] NO_DOWNLOAD_REQUIRED! Start game!");
                    this._gameStartCloseCtrl.startGame();
                    break;
                default :
                    // Wait for DownloadService interaction results.
            }
        } else {
            // Permission has been rejected.
            // Show info popup message to the user, and exit from the app.
            Log.e(ObbManager.LOG_TAG,
                    "[ObbManager.onWriteExternalStoragePermissionResult] Permission has been rejected! Close the app!");
            // This is the same exit path as a refused read permission.
            this.showPermissionRejectedPopup();
        }
    }

    /**
     * Shows permission rejected message, and then exit the app.<br>
     */
    private void showPermissionRejectedPopup() {
        // The popup ID lets onOKBtnClickedHandler tell this popup apart and close the app when OK
        // is pressed.
        Log.i(ObbManager.LOG_TAG, "[ObbManager.showPermissionRejectedPopup]");

        // The popup IDs used in this class are 1 to 4 and must stay distinct, because both button
        // handlers switch on them.
        this._nativeUIManager
                .showInfoPopup(
                        this._activity
                                .getString(R.string.ErrorsInfoTitles_USER_REJECTED_OBB_PERMISSIONS),
                        this._activity
                                .getString(R.string.ErrorsInfoDescr_USER_REJECTED_OBB_PERMISSIONS),
                        "OK", ObbManager.PERMISSION_REJECTED_POPUP_ID, this);
    }

    /**
     * Shows provide read external storage permission popup.<br>
     */
    private void showProvideReadExternalStoragePermissionPopup() {
        // The popup only explains the need for the permission. The real READ_EXTERNAL_STORAGE
        // request is made when its OK button is pressed.
        Log.i(ObbManager.LOG_TAG,
                "[ObbManager.showProvideReadExternalStoragePermissionPopup]");

        // OK on this popup is handled under PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID,
        // which calls requestPermission for READ_EXTERNAL_STORAGE.
        this._nativeUIManager
                .showInfoPopup(
                        this._activity
                                .getString(R.string.ErrorsInfoTitles_READ_EXTERNAL_STORAGE),
                        this._activity
                                .getString(R.string.ErrorsInfoDescr_READ_EXTERNAL_STORAGE),
                        "OK", ObbManager.PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID,
                        this);
    }

    /**
     * Shows provide write external storage permission popup.<br>
     */
    private void showProvideWriteExternalStoragePermissionPopup() {
        // This is reached only from onReadExternalStoragePermissionResult, when Android asks for a
        // rationale before the write request.
        Log.i(ObbManager.LOG_TAG,
                "[ObbManager.showProvideWriteExternalStoragePermissionPopup]");

        // OK on this popup is handled under PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID,
        // which calls requestPermission for WRITE_EXTERNAL_STORAGE.
        this._nativeUIManager
                .showInfoPopup(
                        this._activity
                                .getString(R.string.ErrorsInfoTitles_WRITE_EXTERNAL_STORAGE),
                        this._activity
                                .getString(R.string.ErrorsInfoDescr_WRITE_EXTERNAL_STORAGE),
                        "OK", ObbManager.PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID,
                        this);
    }

    /**
     * Checks that all OBB and permissions are granted. If not
     * requests are sent.<br>
     *
     * @param isSplit
     *            Whether the application uses an OBB file.
     */
    public void checkAndRequestNeededPermissions(boolean isSplit) {
        // This is the entry point of the whole flow. Each branch ends either in startGame or in
        // waiting for a popup, permission or downloader callback.
        if (isSplit) {
            // Get result of the need for downloading
            if (this.expansionFilesDelivered() == false) {
                // The chain is always read permission first, then write permission, then the
                // download.
                Log.i(ObbManager.LOG_TAG,
                        "[ObbManager.checkAndRequestNeededPermissions] Has no OBB!");
                // When read access is missing, the explanatory popup is always shown first,
                // without asking Android whether a rationale is needed. The request itself follows
                // the popup's OK button.
                if (this._permissionsManager
                        .isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
                    Log.i(ObbManager.LOG_TAG,
                            "[ObbManager.checkAndRequestNeededPermissions] READ_EXTERNAL_STORAGE isn't granted!");
                    // Show info popup message about the need of this
                    // permission.
                    Log.i(ObbManager.LOG_TAG,
                            "[ObbManager.checkAndRequestNeededPermissions] Should show request permission rationale for READ_EXTERNAL_STORAGE!");
                    this.showProvideReadExternalStoragePermissionPopup();
                } else {
                    Log.i(ObbManager.LOG_TAG,
                            "[ObbManager.checkAndRequestNeededPermissions] READ_EXTERNAL_STORAGE is already granted!");
                    // If read access is already held, the granted path runs at once. It checks the
                    // file again and moves on to write access.
                    this.onReadExternalStoragePermissionResult(true);
                }
            } else {
                Log.i(ObbManager.LOG_TAG,
                        "[ObbManager.checkAndRequestNeededPermissions] Has OBB!");
                // Obb file is present - we can start the game
                this._gameStartCloseCtrl.startGame();
            }
        } else {
            // OBB isn't splitted, does not need permission for using this file
            Log.i(ObbManager.LOG_TAG,
                    "[ObbManager.checkAndRequestNeededPermissions] Does not need OBB! Isn't split!");
            // A build that is not split carries its data inside the package, so no file check or
            // permission is needed.
            this._gameStartCloseCtrl.startGame();
        }
    }

    /**
     * This method will be called when this manager is no longer needed and
     * unregisters it from the activity events bridge.<br>
     */
    public void dispose() {
        // The null check guards the unregister call. The bridge is set in the constructor and
        // never cleared.
        if (this._activityEventsBridge != null) {
            this._activityEventsBridge.unregisterListener(this);
        }
    }

    /**
     * Checks is OBB delivered.<br>
     *
     * @return True if OBB delivered, otherwise false.
     */
    public boolean expansionFilesDelivered() {
        // The method returns true as soon as any described file exists with the expected size. It
        // returns false only if every entry fails, which also covers an empty array.
        for (XAPKFile xf : this._xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this._activity,
                    xf.mIsMain, xf.mFileVersion);
            Log.i(ObbManager.LOG_TAG,
                    String.format(
                            "[ObbManager.expansionFilesDelivered] IsMain=%s, FileVersion=%s, FileSize=%s, FileName=%s",
                            xf.mIsMain, xf.mFileVersion, xf.mFileSize,
                            fileName));

            // The final false argument is passed to Helpers.doesFileExist for each entry, and a
            // missing file here only logs and moves on to the next entry.
            if (Helpers.doesFileExist(this._activity, fileName, xf.mFileSize,
                    false)) {
                Log.i(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.expansionFilesDelivered] OBB file exists! FileName=%s",
                                fileName));
                return true;
            } else {
                Log.e(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.expansionFilesDelivered] OBB file doesn't exists! FileName=%s",
                                fileName));
            }
        }

        return false;
    }

    /**
     * Initializes OBB downloading status screen.<br>
     *
     * @param backgroundImageID
     *            The background image view's ID.
     * @param textViewID
     *            The text view's ID for showing progress information.
     * @param progressBarID
     *            The progress bar's ID for showing progress value.
     */
    public void initView(int backgroundImageID, int textViewID,
            int progressBarID) {
        // getIdentifier returns 0 when no drawable has that name. getDrawable(0) then throws a
        // NotFoundException, which the catch below absorbs and leaves the background unchanged.
        int gameLogoForFirstActivityID = this._activity.getResources()
                .getIdentifier(ObbManager.GAME_LOGO_RES_NAME, "drawable",
                        this._activity.getPackageName());
        Log.i(ObbManager.LOG_TAG,
                "[ObbManager.initView] gameLogoForFirstActivityID="
                        + gameLogoForFirstActivityID);

        ImageView backgroundImageView = this._activity
                .findViewById(backgroundImageID);
        // The try also covers a null view when backgroundImageID is not in the current layout, so
        // a missing logo or view never stops setup.
        try {
            backgroundImageView.setBackground(this._activity.getResources()
                    .getDrawable(gameLogoForFirstActivityID));
        } catch (Exception e) {
            Log.e(ObbManager.LOG_TAG,
                    "[ObbManager.initView catch] Exception! Msg="
                            + e.getMessage());
            e.printStackTrace();
        }

        // These two views must be set before the first onDownloadProgress call, which writes to
        // both without checking for null.
        this._obbDownloadingInfoTextView = this._activity.findViewById(textViewID);

        // The typeface is loaded from a bundled asset font and applied only to the progress text.
        Typeface tf = Typeface.createFromAsset(this._activity.getAssets(),
                "fonts/Akrobat-Bold.otf");
        this._obbDownloadingInfoTextView.setTypeface(tf);

        this._obbDownloadingProgressBar = this._activity
                .findViewById(progressBarID);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obtefen.obbmanager.downloader_library.IDownloaderClient#
     * onDownloadProgress
     * (com.obtefen.obbmanager.downloader_library.DownloadProgressInfo)
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progressInfo) {
        Log.i(ObbManager.LOG_TAG,
                String.format(
                        "[ObbManager.onDownloadProgress] Progress=%s/%s, Speed=%s, TimeRemaining=%s",
                        progressInfo.mOverallProgress,
                        progressInfo.mOverallTotal,
                        progressInfo.mCurrentSpeed,
                        progressInfo.mTimeRemaining));

        // Each size field is divided by 1024 twice for the mb figures, and the speed by 1024 once.
        // For example, 52428800 of 104857600 at speed 2048 shows as "50.0/100.0 mb (2.0 mb/sec)".
        // Locale.US keeps the decimal point fixed across device locales.
        this._obbDownloadingInfoTextView
                .setText(String.format(Locale.US, "%.1f/%.1f mb (%.1f mb/sec)",
                        progressInfo.mOverallProgress / 1024f / 1024f,
                        progressInfo.mOverallTotal / 1024f / 1024f,
                        progressInfo.mCurrentSpeed / 1024f));

        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current maximum. Setting progress first could cut the value against an old, smaller
        // maximum.
        this._obbDownloadingProgressBar
                .setMax((int) progressInfo.mOverallTotal);
        this._obbDownloadingProgressBar
                .setProgress((int) progressInfo.mOverallProgress);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obtefen.obbmanager.downloader_library.IDownloaderClient#
     * onDownloadStateChanged(int)
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        // Each state code leads to one of four outcomes: start the game, show a toast and keep
        // waiting, ask about cellular data, or show a toast and close the app.
        Log.i(ObbManager.LOG_TAG,
                "[ObbManager.onDownloadStateChanged] newState=" + newState);

        switch (newState)
        {
            case IDownloaderClient.STATE_COMPLETED :

                Log.i(ObbManager.LOG_TAG,
                        "[ObbManager.onDownloadStateChanged] STATE_COMPLETED! newState="
                                + newState);

                // The download has finished, so this is the normal way the game starts after a
                // download.
                this._gameStartCloseCtrl.startGame();
                break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST :
                // status is declared inside this case, but a switch body shares one scope. The
                // later cases assign to the same variable, so removing or moving this declaration
                // breaks them.
                String status = "PAUSED_BY_REQUEST";
                Log.w(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onDownloadStateChanged] PAUSED! STATE_PAUSED_BY_REQUEST newState=%s",
                                newState));
                // Show toast with error text.
                this._nativeUIManager.showToast(status, Toast.LENGTH_SHORT);
                // Toast-only paused states leave the download paused, and the user is only
                // informed. Nothing here asks the service to resume.
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING :
                Log.w(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onDownloadStateChanged] PAUSED! STATE_PAUSED_ROAMING newState=%s",
                                newState));
                // Show toast with error text.
                status = "PAUSED_ROAMING";
                this._nativeUIManager.showToast(status, Toast.LENGTH_SHORT);
                break;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE :
                Log.w(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onDownloadStateChanged] PAUSED! STATE_PAUSED_SDCARD_UNAVAILABLE newState=%s",
                                newState));
                // Show toast with error text.
                status = "PAUSED_SDCARD_UNAVAILABLE";
                this._nativeUIManager.showToast(status, Toast.LENGTH_SHORT);
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION :
                Log.w(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onDownloadStateChanged] PAUSED! STATE_PAUSED_NEED_CELLULAR_PERMISSION newState=%s",
                                newState));

                // Both cellular-permission paused states use the same popup. The popup's guard
                // flag stops repeated reports from opening more than one.
                this.askUserIfWeCanUseMobileInternetForOBBDownloading();
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION :
                Log.w(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onDownloadStateChanged] PAUSED! STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION newState=%s",
                                newState));

                this.askUserIfWeCanUseMobileInternetForOBBDownloading();
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI :
                Log.w(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onDownloadStateChanged] PAUSED! STATE_PAUSED_NEED_WIFI newState=%s",
                                newState));
                // Show toast with error text.
                status = "PAUSED_NEED_WIFI";
                this._nativeUIManager.showToast(status, Toast.LENGTH_SHORT);
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED :
                Log.w(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onDownloadStateChanged] PAUSED! STATE_PAUSED_WIFI_DISABLED newState=%s",
                                newState));
                // Show toast with error text.
                status = "PAUSED_WIFI_DISABLED";
                this._nativeUIManager.showToast(status, Toast.LENGTH_SHORT);
                break;
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE :
                status = "PAUSED_NETWORK_SETUP_FAILURE";
                Log.w(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onDownloadStateChanged] PAUSED! STATE_PAUSED_NETWORK_SETUP_FAILURE newState=%s",
                                newState));
                // Show toast with error text.
                this._nativeUIManager.showToast(status, Toast.LENGTH_SHORT);
                break;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE :
                Log.w(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onDownloadStateChanged] PAUSED! STATE_PAUSED_NETWORK_UNAVAILABLE newState=%s",
                                newState));
                // Show toast with error text.
                status = "PAUSED_NETWORK_UNAVAILABLE";
                this._nativeUIManager.showToast(status, Toast.LENGTH_SHORT);
                break;
            // The five failure codes fall through to one handler. Each one shows its numeric code
            // in a short toast and then closes the app.
            case IDownloaderClient.STATE_FAILED :
            case IDownloaderClient.STATE_FAILED_CANCELED :
            case IDownloaderClient.STATE_FAILED_FETCHING_URL :
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL :
            case IDownloaderClient.STATE_FAILED_UNLICENSED :
                Log.e(ObbManager.LOG_TAG, String.format(
                        "[ObbManager.onDownloadStateChanged] FAILED! newState=%s",
                        newState));
                // Show toast with error text, then close the game.
                this._nativeUIManager.showToast(
                        String.format("Failed with error code '%s'", newState),
                        Toast.LENGTH_SHORT);
                // closeApp is called straight after the toast is queued.
                this._gameStartCloseCtrl.closeApp();
                break;
            default :
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obtefen.obbmanager.IDownloaderClientStubHandler#
     * onDownloaderClientHasBeenCreated
     * (com.obtefen.obbmanager.downloader_library.IStub)
     */
    @Override
    public void onDownloaderClientHasBeenCreated(IStub stub) {
        // The stub is only stored here. It is used by onResume, onStop and onServiceConnected.
        Log.i(ObbManager.LOG_TAG,
                "[ObbManager.onDownloaderClientHasBeenCreated]");
        this._downloaderClientStub = stub;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obtefen.nativeui.InfoPopupResultHandler
     * #onNOBtnClickedHandler(int)
     */
    @Override
    public void onNOBtnClickedHandler(int popupID) {
        // Only the mobile-internet popup has a No button in this class. Every other ID just gets
        // logged.
        Log.e(ObbManager.LOG_TAG, String.format(
                "[ObbManager.onNOBtnClickedHandler] popupID=%s!", popupID));

        switch (popupID) {
            case ObbManager.ASK_TO_USE_MOBILE_INTERNET_POPUP_ID :
                Log.i(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onNOBtnClickedHandler] User has rejected mobile internet usage, so we will wait for WI-FI! popupID=%s!",
                                popupID));
                // After a refusal the download stays paused. Clearing the flag lets the next
                // cellular-needed state ask again.
                this._askForMobileInternetPopupIsActive = false;
                break;
            default : {
                Log.e(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onNOBtnClickedHandler] Unknown popupID=%s!",
                                popupID));
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obtefen.nativeui.InfoPopupResultHandler
     * #onOKBtnClickedHandler(int)
     */
    @Override
    public void onOKBtnClickedHandler(int popupID) {
        // Each popup ID leads to its own action: a permission request, closing the app, or
        // allowing cellular download.
        switch (popupID) {
            case ObbManager.PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID : {
                Log.i(ObbManager.LOG_TAG,
                        "[ObbManager.onOKBtnClickedHandler] PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID! Request READ_EXTERNAL_STORAGE!");
                this._permissionsManager
                        .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            }
            case ObbManager.PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID : {
                Log.i(ObbManager.LOG_TAG,
                        "[ObbManager.onOKBtnClickedHandler] PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID! Request WRITE_EXTERNAL_STORAGE!");
                this._permissionsManager
                        .requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            }
            case ObbManager.PERMISSION_REJECTED_POPUP_ID : {
                Log.i(ObbManager.LOG_TAG,
                        "[ObbManager.onOKBtnClickedHandler] PERMISSION_REJECTED_POPUP_ID!");

                // This is the common exit after either storage permission is refused.
                this._gameStartCloseCtrl.closeApp();

                break;
            }
            case ObbManager.ASK_TO_USE_MOBILE_INTERNET_POPUP_ID :
                Log.i(ObbManager.LOG_TAG,
                        "[ObbManager.onOKBtnClickedHandler] User confirmed mobile internet usage!");
                // The flag is cleared first, so a later paused state can ask again.
                this._askForMobileInternetPopupIsActive = false;
                // The cellular-download flag is set before the continue request, so the resumed
                // download may use mobile data. The proxy used here is the one built in
                // onServiceConnected.
                this._remoteService
                        .setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                this._remoteService.requestContinueDownload();
                break;
            default : {
                Log.e(ObbManager.LOG_TAG,
                        String.format(
                                "[ObbManager.onOKBtnClickedHandler] Unknown popupID=%s!",
                                popupID));
            }
        }
    }

    /* (non-Javadoc)
     * @see com.obtefen.permissionsmanager.IPermissionRequestHandler#onPermissionRequestResponseReceived(java.lang.String, boolean)
     */
    @Override
    public void onPermissionRequestResponseReceived(String permission,
            boolean isGranted) {
        // Permissions are matched by their Manifest name strings. The answers for read and write
        // go to separate handlers, which carry on the chain.
        if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i(ObbManager.LOG_TAG,
                    String.format(
                            "[ObbManager.onPermissionRequestResponseReceived] permission=%s, result=%s!",
                            permission, isGranted));
            this.onReadExternalStoragePermissionResult(isGranted);
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(ObbManager.LOG_TAG,
                    String.format(
                            "[ObbManager.onPermissionRequestResponseReceived] permission=%s, result=%s!",
                            permission, isGranted));
            this.onWriteExternalStoragePermissionResult(isGranted);
        } else {
            Log.e(ObbManager.LOG_TAG,
                    String.format(
                            "[ObbManager.onPermissionRequestResponseReceived] Unknown permission=%s, result=%s!",
                            permission, isGranted));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obtefen.activityeventsbridge.IActivityEventsListener#onResume ()
     */
    @Override
    public void onResume() {
        Log.i(ObbManager.LOG_TAG, "[ObbManager.onResume]");

        // The stub exists only after tryDownloadOBB found a download was needed. Before that,
        // resuming the activity does nothing here.
        if (this._downloaderClientStub != null) {
            // Connecting the stub leads to onServiceConnected, and after that progress and state
            // messages start to arrive.
            this._downloaderClientStub.connect(this._activity);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obtefen.obbmanager.downloader_library.IDownloaderClient#
     * onServiceConnected(android.os.Messenger)
     */
    @Override
    public void onServiceConnected(Messenger m) {
        Log.i(ObbManager.LOG_TAG, "[ObbManager.onServiceConnected]");

        // The proxy wraps the service's messenger. Calls such as setDownloadFlags and
        // requestContinueDownload go through it.
        this._remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // The stub's messenger is given to the service so it can send progress and state updates
        // back. The stub is non-null here, because connect is only called when it exists.
        this._remoteService
                .onClientUpdated(this._downloaderClientStub.getMessenger());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obtefen.activityeventsbridge.IActivityEventsListener#onStop ()
     */
    @Override
    public void onStop() {
        Log.i(ObbManager.LOG_TAG, "[ObbManager.onStop]");

        // This disconnect pairs with the connect in onResume, so the stub is connected only while
        // the activity is visible.
        if (this._downloaderClientStub != null) {
            this._downloaderClientStub.disconnect(this._activity);
        }
    }

    /**
     * These listener callbacks need no work for the download flow, so they are left empty.
     */
    @Override
    public void onPause() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {}

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}

    /**
     * Tries to download OBB file, if it is needed.<br>
     *
     * @param initiatorActivity
     *            Activity that initiates downloading.
     * @return Result code of starting the download service.
     */
    public int tryDownloadOBB(Activity initiatorActivity) {
        // Only the initiator's class is used. The intent is built on the stored activity, and the
        // two flags bring an existing instance of that activity to the top instead of stacking a
        // new one.
        Intent notifierIntent = new Intent(this._activity,
                initiatorActivity.getClass());
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras. This intent is handed to the download service start call.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this._activity, 0, notifierIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i(ObbManager.LOG_TAG,
                "[ObbManager.tryDownloadOBB] Try to start download service!");

        // The starting 0 is always replaced, either by the service result or by DOWNLOAD_REQUIRED
        // in the catch.
        int state = 0;

        try {
            // The result is a DownloaderClientMarshaller code. Callers compare it only against
            // NO_DOWNLOAD_REQUIRED.
            state = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    this._activity, pendingIntent, CustomDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(ObbManager.LOG_TAG, String.format(
                    "[ObbManager.tryDownloadOBB] EXCEPTION! Message=%s",
                    e.getMessage()));
            e.printStackTrace();

            // Treat the failure as a required download.
            state = DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
        }

        Log.i(ObbManager.LOG_TAG,
                "[ObbManager.tryDownloadOBB] Download service starting result is "
                        + state);

        // Any result other than NO_DOWNLOAD_REQUIRED creates a client stub, including the
        // NameNotFoundException path that forces DOWNLOAD_REQUIRED. The stub is only stored here. It
        // connects to the service on the next onResume, and progress and state messages reach this
        // object only after that.
        if (state != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            Log.i(ObbManager.LOG_TAG,
                    "[ObbManager.tryDownloadOBB] Download is required!");

            this.onDownloaderClientHasBeenCreated(DownloaderClientMarshaller
                    .CreateStub(this, CustomDownloaderService.class));
        }

        // The caller decides on the returned state. onWriteExternalStoragePermissionResult starts
        // the game only for NO_DOWNLOAD_REQUIRED.
        return state;
    }

    /**
     * XAPK description helper class.<br>
     */
    private static class XAPKFile {
        /**
         * Whether it is main or patch file.<br>
         */
        final boolean mIsMain;
        /**
         * File version.<br>
         */
        final int mFileVersion;
        /**
         * File size.<br>
         */
        final long mFileSize;

        /**
         * Initializes a new instance of the {@link XAPKFile} class.
         *
         * @param isMain
         *            Flag indicating whether it is a main or patch file.
         * @param fileVersion
         *            File version.
         * @param fileSize
         *            File size.
         */
        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            // The fields are final and set once here. expansionFilesDelivered reads them to build
            // the file name and to check the expected size.
            this.mIsMain = isMain;
            this.mFileVersion = fileVersion;
            this.mFileSize = fileSize;
        }
    }
}
