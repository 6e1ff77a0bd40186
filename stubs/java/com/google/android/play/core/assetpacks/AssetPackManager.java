// Plain stand-in for Play Asset Delivery (the Play Store's asset pack service).
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Packs from files. The "store" is the folder {@code <filesDir>/assetpack_store} ({@link #storeFolder}):
 * each sub-folder is one pack offered, named like the folder; the host (a test, a manual try) creates it
 * and puts the pack's files in it. {@link #fetch} copies a pack into {@code <filesDir>/assetpacks/<pack>},
 * one file per main-thread step, reporting PENDING, DOWNLOADING (bytes copied / bytes of the pack's
 * files) and COMPLETED to the listeners, always on the main thread. A pack is COMPLETED when its
 * installed folder exists (the copy goes to a ".part" folder renamed at the end).
 */
public final class AssetPackManager {
    /** The folder whose sub-folders are the packs offered. */
    public static File storeFolder(Context context) {
        return new File(context.getFilesDir(), "assetpack_store");
    }

    private final Context context;
    private final File installFolder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /** States not read from the installed folder: PENDING, DOWNLOADING, CANCELED, FAILED. */
    private final Map<String, AssetPackState> liveStates = new HashMap<>();
    private final Map<String, Download> downloads = new HashMap<>();

    AssetPackManager(Context context) {
        this.context = context;
        this.installFolder = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /** Fails with PACK_UNAVAILABLE when a name has no folder in the store. */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        for (String name : packNames) {
            if (!isOffered(name)) {
                return Tasks.forException(new AssetPackException(AssetPackErrorCode.PACK_UNAVAILABLE,
                        "No asset pack '" + name + "' in the store folder"));
            }
        }
        return Tasks.forResult(statesOf(packNames));
    }

    /**
     * Starts copying each offered pack not installed and not already being copied; a name the store
     * lacks is reported FAILED with PACK_UNAVAILABLE.
     */
    public synchronized Task<AssetPackStates> fetch(List<String> packNames) {
        for (String name : packNames) {
            if (!isOffered(name)) {
                report(new AssetPackState(name, AssetPackStatus.FAILED, AssetPackErrorCode.PACK_UNAVAILABLE, 0, 0, 0));
                continue;
            }
            if (downloads.containsKey(name)) {
                continue;
            }
            if (isInstalled(name)) {
                report(stateOf(name));
                continue;
            }
            Download download = new Download(name);
            deleteTree(download.part);
            downloads.put(name, download);
            // A fetch here always goes straight to PENDING; the real service can instead report
            // WAITING_FOR_WIFI when a download needs the user's consent to use mobile data.
            setLive(new AssetPackState(name, AssetPackStatus.PENDING, AssetPackErrorCode.NO_ERROR,
                    0, download.total, 0));
            mainHandler.post(download);
        }
        return getPackStates(packNames);
    }

    /**
     * Cancels the packs being copied: they become CANCELED, their partial copy is deleted and the
     * change is reported. Other packs keep their state.
     */
    public synchronized AssetPackStates cancel(List<String> packNames) {
        for (String name : packNames) {
            Download download = downloads.remove(name);
            if (download != null) {
                setLive(new AssetPackState(name, AssetPackStatus.CANCELED, AssetPackErrorCode.NO_ERROR,
                        download.copied, download.total, 0));
                deleteTree(download.part);
            }
        }
        return statesOf(packNames);
    }

    /** The installed copy of {@code assetPath} (relative to the pack's folder), or null when not there. */
    public AssetLocation getAssetLocation(String packName, String assetPath) {
        File file = new File(new File(installFolder, packName), assetPath);
        if (!isInstalled(packName) || !file.isFile()) {
            return null;
        }
        return new AssetLocation(file.getAbsolutePath(), 0, file.length());
    }

    /** A two-button dialog; the task answers Activity.RESULT_OK or RESULT_CANCELED (also on back/dismiss). */
    public Task<Integer> showConfirmationDialog(Activity activity) {
        TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
        // A plain app AlertDialog with fixed text, shown whatever the packs' states; the real
        // service shows its own Play Store confirmation for downloading over mobile data.
        Runnable show = () -> new AlertDialog.Builder(activity)
                .setTitle("Download asset packs")
                .setMessage("Download the game's additional content now?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result.trySetResult(Activity.RESULT_OK))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.trySetResult(Activity.RESULT_CANCELED))
                .setOnCancelListener(dialog -> result.trySetResult(Activity.RESULT_CANCELED))
                .show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            mainHandler.post(show);
        }
        return result.getTask();
    }

    // ---- state ----

    private synchronized AssetPackState stateOf(String name) {
        AssetPackState live = liveStates.get(name);
        if (live != null) {
            return live;
        }
        if (isInstalled(name)) {
            long size = sizeOf(new File(installFolder, name));
            return new AssetPackState(name, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, size, size, 100);
        }
        long size = sizeOf(new File(storeFolder(context), name));
        return new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, AssetPackErrorCode.NO_ERROR, 0, size, 0);
    }

    private AssetPackStates statesOf(List<String> names) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        for (String name : names) {
            if (isOffered(name)) {
                states.put(name, stateOf(name));
            }
        }
        return new AssetPackStates(states);
    }

    /** Records a state and reports it to the listeners (on the main thread). */
    private synchronized void setLive(AssetPackState state) {
        liveStates.put(state.name(), state);
        report(state);
    }

    private void report(AssetPackState state) {
        mainHandler.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
    }

    private boolean isInstalled(String name) {
        return new File(installFolder, name).isDirectory();
    }

    /** A plain folder name in the store (no path, so a name can't reach outside it). */
    private boolean isOffered(String name) {
        return !name.contains("/") && !name.startsWith(".") && new File(storeFolder(context), name).isDirectory();
    }

    // ---- the copy, one file per main-thread step ----

    private final class Download implements Runnable {
        final String name;
        final File source;
        final File part;
        final List<String> files = new ArrayList<>();
        final long total;
        int next;
        long copied;

        Download(String name) {
            this.name = name;
            source = new File(storeFolder(context), name);
            part = new File(installFolder, "." + name + ".part");
            listFiles(source, "", files);
            total = sizeOf(source);
        }

        @Override
        public void run() {
            synchronized (AssetPackManager.this) {
                if (downloads.get(name) != this) {
                    return; // canceled
                }
                try {
                    if (next < files.size()) {
                        String relative = files.get(next++);
                        copied += copy(new File(source, relative), new File(part, relative));
                        setLive(new AssetPackState(name, AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR,
                                copied, total, 0));
                        mainHandler.post(this);
                        return;
                    }
                    if (!part.isDirectory() && !part.mkdirs() || !part.renameTo(new File(installFolder, name))) {
                        throw new IOException("Cannot install " + part);
                    }
                    downloads.remove(name);
                    liveStates.remove(name);
                    // The pack goes from DOWNLOADING straight to COMPLETED in this stub, while the
                    // real service reports TRANSFERRING between them.
                    report(stateOf(name));
                } catch (IOException e) {
                    downloads.remove(name);
                    deleteTree(part);
                    setLive(new AssetPackState(name, AssetPackStatus.FAILED, AssetPackErrorCode.INTERNAL_ERROR,
                            copied, total, 0));
                }
            }
        }
    }

    // ---- files ----

    private static void listFiles(File dir, String prefix, List<String> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String relative = prefix + child.getName();
            if (child.isDirectory()) {
                listFiles(child, relative + "/", out);
            } else {
                out.add(relative);
            }
        }
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static long copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        long count = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                count += n;
            }
        }
        return count;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
