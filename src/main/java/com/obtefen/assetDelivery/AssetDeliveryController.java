/*
 * Wraps the asset pack manager for one activity so callers can find where an installed pack's
 * files sit on disk, query a pack's download state, start or cancel downloads, receive per-pack
 * progress and show the manager's confirmation dialog. The constructor derives both an asset
 * manager and the pack manager from a context for the app's own package. If that fails, both stay
 * null, and every public method except the two handler-map methods checks for a null pack manager
 * and reports failure instead of throwing. A single registered state listener fans each update out
 * to the handler stored under that pack's name, so handlers only receive updates while that
 * listener is registered.
 */
package com.obtefen.assetDelivery;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;

import java.util.Collections;
import java.util.HashMap;

public class AssetDeliveryController {
    /**
     * Assets folder whose subfolder names are taken as pack names; a pack's path is this folder, a
     * slash and the name, so a pack named levels is looked up at assetpack/levels.
     */
    public static final String ASSET_PACK_FOLDER_NAME = "assetpack";
    public static final String LOG_TAG = "EdkonNativePlugin";

    private final AssetPackManager _assetPackManager;
    private final AssetManager _assetManager;

    /**
     * Maps a pack name to the one handler that receives its download updates;
     * addDownloadStateUpdateHandler keeps it to at most one handler per name.
     */
    private final HashMap<String, IAssetPackStateUpdated> _downloadStateUpdateHandler = new HashMap<>();

    /**
     * Kept because showConfirmationDialog needs an activity to host the dialog.
     */
    private final Activity _activity;

    // Listener passed to registerListener, kept so that the same instance can be unregistered
    private AssetPackStateUpdateListener _downloadListener;

    /**
     * On NameNotFoundException both managers end up null; the other methods detect this and report
     * failure rather than dereference them.
     */
    public AssetDeliveryController(Activity activity) {
        Log.i(LOG_TAG, "[AssetDeliveryController.ctor]");

        _activity = activity;

        // Locals let the final fields be assigned exactly once whether or not the try block
        // completes.
        AssetManager assetManager = null;
        AssetPackManager assetPackManager = null;
        try {
            String packageName = _activity.getPackageName();

            Log.i(LOG_TAG, "[AssetDeliveryController.ctor] packageName=" + packageName);

            Context context = _activity.createPackageContext(packageName, 0);

            assetManager = context.getAssets();
            assetPackManager = AssetPackManagerFactory.getInstance(context);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, String.format(
                    "[AssetDeliveryController.ctor] Exception! %s. Message=%s",
                    e.getClass().getName(),
                    e.getMessage()));
            e.printStackTrace();
        }
        _assetManager = assetManager;
        _assetPackManager = assetPackManager;

        // Diagnostic logging only; it changes no state and catches its own exceptions, so
        // construction still finishes.
        printAllAssetPackAssetsInfo();
    }

    /**
     * Lists each subfolder of the pack folder and logs the pack manager's location for it (size,
     * offset, path), or an error line when the location is null.
     */
    private void printAllAssetPackAssetsInfo() {
        if(_assetManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.printAllAssetPackAssetsInfo] _assetManager is null!");
            return;
        }

        if(_assetPackManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.printAllAssetPackAssetsInfo] _assetPackManager is null!");
            return;
        }

        try {
            String[] assetPackNames = _assetManager.list(ASSET_PACK_FOLDER_NAME);
            // A null or empty listing simply logs nothing.
            if(assetPackNames != null) {
                for (int i = 0; i < assetPackNames.length; i++) {
                    String assetPackName = assetPackNames[i];
                    String assetPackFullPath = String.format("%s/%s", ASSET_PACK_FOLDER_NAME, assetPackName);

                    AssetLocation al = _assetPackManager.getAssetLocation(assetPackName, assetPackFullPath);
                    if (al != null) {
                        Log.i(LOG_TAG, String.format(
                                "[AssetDeliveryController.ctor] [%s] => assetPackName=%s, assetPackFullPath=%s, al.size=%s, al.offset=%s, al.path=%s",
                                i,
                                assetPackName,
                                assetPackFullPath,
                                al.size(),
                                al.offset(),
                                al.path()));
                    } else {
                        Log.e(LOG_TAG, String.format(
                                "[AssetDeliveryController.ctor] [%s] => assetPackName=%s, assetPackFullPath=%s, al=null",
                                i,
                                assetPackName,
                                assetPackFullPath));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format(
                    "[AssetDeliveryController.printAllAssetPackAssetsInfo] Exception! %s. Message=%s",
                    e.getClass().getName(),
                    e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Answers synchronously: path, offset and size come straight from the pack manager's asset
     * location for the pack's folder. Each branch calls exactly one callback once. Null or empty
     * names fail with an empty pack name, since there is no name to echo back.
     */
    public void getAssetPacksData(final String assetPackName, final IAssetPackDataResponse response) {
        //region Validating assetPackName
        if(assetPackName == null) {
            response.onFailure("", "[AssetDeliveryController.getAssetPacksData] assetPackName string is null!");
            return;
        }

        if(assetPackName.isEmpty()) {
            response.onFailure("", "[AssetDeliveryController.getAssetPacksData] assetPackName string is empty!");
            return;
        }
        //endregion

        if(_assetPackManager == null) {
            response.onFailure(assetPackName, String.format(
                    "[AssetDeliveryController.getAssetPacksData] _assetPackManager is null! assetPackName=%s",
                    assetPackName));

            return;
        }

        // Built the same way as in printAllAssetPackAssetsInfo, so both look up the same location
        // for a given pack.
        String assetPackFullPath = String.format("%s/%s", ASSET_PACK_FOLDER_NAME, assetPackName);
        AssetLocation al = _assetPackManager.getAssetLocation(assetPackName, assetPackFullPath);
        if(al != null) {
            response.onSuccess(assetPackName, al.path(), al.offset(), al.size());
        } else {
            response.onFailure(assetPackName, String.format(
                    "[AssetDeliveryController.getAssetPacksData] getAssetLocation returned null! assetPackName=%s",
                    assetPackName));
        }
    }

    /**
     * Validation failures answer synchronously; otherwise the answer comes later from the task's
     * success or failure listener. Failures that carry no library error code report -100 as the
     * error code.
     */
    public void getAssetPacksStates(final String assetPackName, final IAssetPackStateResponse response) {
        //region Validating assetPackName
        if(assetPackName == null) {
            response.onFailure("", "[AssetDeliveryController.getAssetPacksStates] assetPackName string is null!", -100);
            return;
        }

        if(assetPackName.isEmpty()) {
            response.onFailure("", "[AssetDeliveryController.getAssetPacksStates] assetPackName string is empty!", -100);
            return;
        }
        //endregion

        //region Validating _assetPackManager
        if(_assetPackManager == null) {
            response.onFailure(assetPackName, "[AssetDeliveryController.getAssetPacksStates] _assetPackManager is null!", -100);
            return;
        }
        //endregion

        //region Delegating operation to _assetPackManager
        _assetPackManager
                .getPackStates(Collections.singletonList(assetPackName))
                .addOnSuccessListener(assetPackStates -> {
                    // The result map is keyed by pack name, so the requested name is used for the
                    // lookup.
                    AssetPackState state = assetPackStates.packStates().get(assetPackName);
                    // A successful task can still lack an entry for the requested name; that case
                    // is reported as a failure.
                    if(state != null) {
                        int status = state.status();
                        int error = state.errorCode();
                        long bytesDownloaded = state.bytesDownloaded();
                        long totalBytesToDownload = state.totalBytesToDownload();
                        int transferProgressPercentage = state.transferProgressPercentage();

                        // Error code goes before status, the order the response interface
                        // declares.
                        response.onSuccess(state.name(), error, status, bytesDownloaded, totalBytesToDownload, transferProgressPercentage, state.availableVersionTag(), state.installedVersionTag(), state.updateAvailability());
                    } else {
                        response.onFailure(assetPackName, String.format(
                                "[AssetDeliveryController.getAssetPacksStates OnSuccess] state is null for '%s'!",
                                assetPackName), -100);
                    }
                })
                .addOnFailureListener(e -> {
                    // An AssetPackException carries its own error code, which is forwarded; any
                    // other exception is reported with -100.
                    if(e instanceof AssetPackException) {
                        AssetPackException ape = (AssetPackException)e;

                        response.onFailure(assetPackName, String.format(
                                "[AssetDeliveryController.getAssetPacksStates OnFailure] Exception! %s. Message=%s",
                                ape.getClass().getName(),
                                ape.getMessage()), ape.getErrorCode());
                        e.printStackTrace();
                    } else {
                        response.onFailure(assetPackName, String.format(
                                "[AssetDeliveryController.getAssetPacksStates OnFailure] Exception! %s. Message=%s",
                                e.getClass().getName(),
                                e.getMessage()), -100);
                        e.printStackTrace();
                    }
                });
        //endregion
    }

    /**
     * Returns true once the request is handed to the pack manager. The task that fetch returns is
     * not observed here, so download progress and errors are only seen through the registered
     * state listener and the per-pack handlers. False means the name was invalid or there is no
     * pack manager.
     */
    public boolean fetchAssetPack(final String assetPackName) {
        //region Validating assetPackName
        if(assetPackName == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.fetchAssetPack] assetPackName string is null!");

            return false;
        }
        if(assetPackName.isEmpty()) {
            Log.e(LOG_TAG, "[AssetDeliveryController.fetchAssetPack] assetPackName string is empty!");

            return false;
        }
        //endregion

        //region Validating _assetPackManager
        if(_assetPackManager == null) {
            Log.e(LOG_TAG, String.format(
                    "[AssetDeliveryController.fetchAssetPack] _assetPackManager is null! assetPackName=%s",
                    assetPackName));

            return false;
        }
        //endregion

        //region Delegating operation to _assetPackManager
        _assetPackManager.fetch(Collections.singletonList(assetPackName));
        //endregion

        return true;
    }

    /**
     * Like fetchAssetPack, true only means the cancel request was passed on; the resulting state
     * change arrives through the state listener.
     */
    public boolean cancelAssetPackFetching(String assetPackName) {
        //region Validating assetPackName
        if(assetPackName == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.cancelAssetPackFetching] assetPackName string is null!");

            return false;
        }
        if(assetPackName.isEmpty()) {
            Log.e(LOG_TAG, "[AssetDeliveryController.cancelAssetPackFetching] assetPackName string is empty!");

            return false;
        }
        //endregion

        //region Validating _assetPackManager
        if(_assetPackManager == null) {
            Log.e(LOG_TAG, String.format(
                    "[AssetDeliveryController.cancelAssetPackFetching] _assetPackManager is null! assetPackName=%s",
                    assetPackName));

            return false;
        }
        //endregion

        //region Delegating operation to _assetPackManager

        Log.i(LOG_TAG, "[AssetDeliveryController.cancelAssetPackFetching] assetPackName=" + assetPackName);

        _assetPackManager.cancel(Collections.singletonList(assetPackName));
        //endregion

        return true;
    }

    /**
     * Installs one listener that dispatches every pack's state updates to the handler map. Returns
     * false only when there is no pack manager.
     */
    public boolean registerDownloadListener() {
        if(_assetPackManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.registerDownloadListener] _assetPackManager is null!");

            return false;
        }

        // Removes listeners already attached to the manager, including one from an earlier call,
        // so repeated registration leaves a single dispatcher and each update reaches a handler
        // once.
        _assetPackManager.clearListeners();

        // Reads every state field and forwards them to the handler stored under the update's pack
        // name; updates for packs with no entry are logged and dropped.
        AssetPackStateUpdateListener listener = (AssetPackState state) -> {
            int status = state.status();
            int errorCode = state.errorCode();
            long bytesDownloaded = state.bytesDownloaded();
            long totalBytesToDownload = state.totalBytesToDownload();
            int transferProgressPercentage = state.transferProgressPercentage();
            String assetPackName = state.name();

            String availableVersionTag = state.availableVersionTag();
            String installedVersionTag = state.installedVersionTag();

            int updateAvailability = state.updateAvailability();

            if(_downloadStateUpdateHandler.containsKey(assetPackName)) {
                IAssetPackStateUpdated downloadStateUpdated = _downloadStateUpdateHandler.get(assetPackName);
                // A null can be stored here because addDownloadStateUpdateHandler accepts a null
                // handler; such updates are logged, not delivered.
                if (downloadStateUpdated != null) {
                    downloadStateUpdated.onStateUpdated(assetPackName, errorCode, status, bytesDownloaded, totalBytesToDownload, transferProgressPercentage, availableVersionTag, installedVersionTag, updateAvailability);
                } else {
                    Log.e(LOG_TAG, String.format(
                            "[AssetDeliveryController.registerDownloadListener] IAssetPackStateUpdated handler is null for %s!",
                            assetPackName));
                }
            } else {
                Log.e(LOG_TAG, String.format(
                        "[AssetDeliveryController.registerDownloadListener] IAssetPackStateUpdated handler isn't registered for %s!",
                        assetPackName));
            }
        };

        _assetPackManager.registerListener(listener);
        // Kept so unregisterDownloadListener can remove this same instance.
        _downloadListener = listener;

        return true;
    }

    /**
     * With nothing registered it still returns true; registered per-pack handlers stay in the map
     * for a later registration.
     */
    public boolean unregisterDownloadListener() {
        if(_assetPackManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.unregisterDownloadListener] _assetPackManager is null!");

            return false;
        }

        if(_downloadListener != null) {
            _assetPackManager.unregisterListener(_downloadListener);
            _downloadListener = null;
        }

        return true;
    }

    /**
     * A second handler for a name is rejected rather than replacing the first, so callers must
     * remove before re-adding.
     */
    public boolean addDownloadStateUpdateHandler(String assetPackName, IAssetPackStateUpdated handler) {
        if(_downloadStateUpdateHandler.containsKey(assetPackName))
            return false;

        _downloadStateUpdateHandler.put(assetPackName, handler);
        return true;
    }

    /**
     * Returns false when no entry exists for the name.
     */
    public boolean removeDownloadStateUpdateHandler(String assetPackName) {
        if(_downloadStateUpdateHandler.containsKey(assetPackName) == false)
            return false;

        _downloadStateUpdateHandler.remove(assetPackName);
        return true;
    }

    /**
     * True while a dialog request is pending; it stops a second call from opening another dialog
     * before the first completes.
     */
    private boolean _hasConfirmationDialogBeenShown = false;
    /**
     * Returns true only when a new dialog request was started. Returns false when the pack manager
     * is missing or a dialog is already pending. On completion the result code is mapped:
     * RESULT_OK calls onAccepted, RESULT_CANCELED calls onCanceled, and any other code goes to
     * onError.
     */
    public boolean showConfirmationDialog(IConfirmationDialogResponse confirmationDialogResponse) {
        if(_assetPackManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.showConfirmationDialog] _assetPackManager is null!");

            return false;
        }

        if(_hasConfirmationDialogBeenShown == false) {
            Log.i(LOG_TAG, "[AssetDeliveryController.showConfirmationDialog]");

            _hasConfirmationDialogBeenShown = true;
            _assetPackManager
                    .showConfirmationDialog(_activity)
                    .addOnCompleteListener(task -> {
                        // Cleared before the response is called, so the response handler may
                        // itself request the dialog again.
                        _hasConfirmationDialogBeenShown = false;

                        int resultCode = task.getResult();
                        switch (resultCode) {
                            case Activity.RESULT_OK:
                                confirmationDialogResponse.onAccepted();
                                break;
                            case Activity.RESULT_CANCELED:
                                confirmationDialogResponse.onCanceled();
                                break;
                            default:
                                confirmationDialogResponse.onError(resultCode);
                                break;
                        }
                    });

            return true;
        }

        return false;
    }

}
