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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Packs from files. The "store" is the folder {@code <filesDir>/assetpack_store} ({@link #storeFolder}):
 * each sub-folder is one pack offered, named like the folder; the host (a test, a manual try) creates it
 * and puts the pack's files in it. {@link #fetch} copies a pack into {@code <filesDir>/assetpacks/<pack>}
 * ({@link #installFolder}), one file per main-thread step, reporting PENDING, DOWNLOADING (bytes copied /
 * bytes of the pack's files) and COMPLETED to the listeners, always on the main thread. A pack is
 * COMPLETED when its installed folder exists (the copy goes to a ".part" folder renamed at the end).
 */
public final class AssetPackManager {
    public static final String STORE_FOLDER = "assetpack_store";
    public static final String INSTALL_FOLDER = "assetpacks";

    /** The folder whose sub-folders are the packs offered. */
    public static File storeFolder(Context context) {
        return new File(context.getFilesDir(), STORE_FOLDER);
    }

    /** The folder the packs are copied into, one sub-folder per pack. */
    public static File installFolder(Context context) {
        return new File(context.getFilesDir(), INSTALL_FOLDER);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /** States not read from the installed folder: PENDING, DOWNLOADING, CANCELED, FAILED. */
    private final Map<String, AssetPackState> liveStates = new HashMap<>();
    private final Map<String, Download> downloads = new HashMap<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /** Fails with PACK_UNAVAILABLE when a name has no folder in the store. */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        String unknown = firstUnknown(packNames);
        if (unknown != null) {
            return Tasks.forException(unavailable(unknown));
        }
        return Tasks.forResult(statesOf(packNames));
    }

    /**
     * Starts copying each pack not installed and not already being copied; the task answers the
     * states at once. Fails with PACK_UNAVAILABLE (and starts nothing) when a name has no folder in
     * the store.
     */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        String unknown = firstUnknown(packNames);
        if (unknown != null) {
            return Tasks.forException(unavailable(unknown));
        }
        for (String name : packNames) {
            synchronized (this) {
                if (downloads.containsKey(name)) {
                    continue;
                }
                if (isInstalled(name)) {
                    report(stateOf(name));
                    continue;
                }
                File source = new File(storeFolder(context), name);
                List<String> files = new ArrayList<>();
                listFiles(source, "", files);
                Download download = new Download(name, source, files, sizeOf(source));
                downloads.put(name, download);
                setLive(new AssetPackState(name, AssetPackStatus.PENDING, AssetPackErrorCode.NO_ERROR,
                        0, download.total, 0));
                mainHandler.post(download);
            }
        }
        return Tasks.forResult(statesOf(packNames));
    }

    /**
     * Cancels the packs being copied (PENDING or DOWNLOADING): they become CANCELED, their partial copy
     * is deleted and the change is reported. Other packs keep their state; unknown names are left out.
     */
    public AssetPackStates cancel(List<String> packNames) {
        Map<String, AssetPackState> result = new LinkedHashMap<>();
        for (String name : packNames) {
            if (firstUnknown(Collections.singletonList(name)) != null) {
                continue;
            }
            synchronized (this) {
                Download download = downloads.remove(name);
                if (download != null) {
                    AssetPackState now = stateOf(name);
                    setLive(new AssetPackState(name, AssetPackStatus.CANCELED, AssetPackErrorCode.NO_ERROR,
                            now.bytesDownloaded(), now.totalBytesToDownload(), 0));
                    deleteTree(download.partFolder());
                }
                result.put(name, stateOf(name));
            }
        }
        return new AssetPackStates(result);
    }

    /** The installed copy of {@code assetPath} (relative to the pack's folder), or null when not there. */
    public AssetLocation getAssetLocation(String packName, String assetPath) {
        if (packName == null || assetPath == null || !isInstalled(packName)) {
            return null;
        }
        File file = new File(new File(installFolder(context), packName), assetPath);
        if (!file.isFile()) {
            return null;
        }
        return new AssetLocation(file.getAbsolutePath(), 0, file.length());
    }

    /** A two-button dialog; the task answers Activity.RESULT_OK or RESULT_CANCELED (also on back/dismiss). */
    public Task<Integer> showConfirmationDialog(Activity activity) {
        TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
        Runnable show = () -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                result.trySetResult(Activity.RESULT_CANCELED);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Download asset packs")
                    .setMessage("Download the game's additional content now?")
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> result.trySetResult(Activity.RESULT_OK))
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> result.trySetResult(Activity.RESULT_CANCELED))
                    .setOnCancelListener(dialog -> result.trySetResult(Activity.RESULT_CANCELED))
                    .show();
        };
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
            long size = sizeOf(new File(installFolder(context), name));
            return new AssetPackState(name, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, size, size, 100);
        }
        long size = sizeOf(new File(storeFolder(context), name));
        return new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, AssetPackErrorCode.NO_ERROR, 0, size, 0);
    }

    private AssetPackStates statesOf(List<String> names) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        for (String name : names) {
            states.put(name, stateOf(name));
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
        return new File(installFolder(context), name).isDirectory();
    }

    private String firstUnknown(List<String> names) {
        for (String name : names) {
            if (name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")
                    || !new File(storeFolder(context), name).isDirectory()) {
                return String.valueOf(name);
            }
        }
        return null;
    }

    private static AssetPackException unavailable(String name) {
        return new AssetPackException(AssetPackErrorCode.PACK_UNAVAILABLE,
                "No asset pack '" + name + "' in the store folder");
    }

    // ---- the copy, one file per main-thread step ----

    private final class Download implements Runnable {
        final String name;
        final File source;
        final List<String> files;
        final long total;
        boolean started;
        int next;
        long copied;

        Download(String name, File source, List<String> files, long total) {
            this.name = name;
            this.source = source;
            this.files = files;
            this.total = total;
        }

        File partFolder() {
            return new File(installFolder(context), "." + name + ".part");
        }

        @Override
        public void run() {
            synchronized (AssetPackManager.this) {
                if (downloads.get(name) != this) {
                    return; // canceled
                }
                try {
                    if (!started) {
                        started = true;
                        deleteTree(partFolder());
                        setLive(new AssetPackState(name, AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR,
                                0, total, 0));
                    }
                    if (next < files.size()) {
                        String relative = files.get(next++);
                        copied += copy(new File(source, relative), new File(partFolder(), relative));
                        setLive(new AssetPackState(name, AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR,
                                copied, total, 0));
                    }
                    if (next < files.size()) {
                        mainHandler.post(this);
                        return;
                    }
                    File target = new File(installFolder(context), name);
                    deleteTree(target);
                    File part = partFolder();
                    if (!part.isDirectory() && !part.mkdirs()) {
                        throw new IOException("Cannot create " + part);
                    }
                    if (!part.renameTo(target)) {
                        throw new IOException("Cannot rename " + part + " to " + target);
                    }
                    downloads.remove(name);
                    liveStates.remove(name);
                    report(stateOf(name));
                } catch (IOException e) {
                    downloads.remove(name);
                    deleteTree(partFolder());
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
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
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
