/*
 * Keeps an in-memory map from source URIs to cached audio files and their states, and coordinates
 * separate loader, saver, updater and downloader services through local broadcasts. Requests
 * arrive through onStartCommand or through bound calls such as download, switchFile and
 * mergeCache. These calls start the worker services, and four inner receivers handle the workers'
 * reports by updating the active map, the set of pending downloads and the active-download
 * counter. A static registry holds maps by cache file name, and a map is registered before a save
 * or a plain load of its file starts. Each status change stamps lastChangeTime, and when the last
 * counted download ends the map is saved if it changed and the foreground notification is removed.
 */
package com.zalvorio.sitibadriah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, through onStartCommand, and as a bound one whose binder wraps
 * this instance, so bound clients call the public methods directly.
 */
public class AudioCacheService extends Service implements ActiveTask {

    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Goes up by one for each download that download() starts, and down when a counted download
     * finishes, is cancelled or fails. It is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * URIs with a download in flight. The field is null rather than empty when nothing is pending,
     * so every removal nulls it once the set is empty, and isPending checks for null. download()
     * returns early for any URI found here.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles loader results of two kinds: merge-and-delete loads started by mergeCache, and plain
     * loads started by loadFile. Only a plain load whose name matches loadingFilename is reported
     * onward as cancelled or failed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvorio.sitibadriah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The flag marks loads started by mergeCache: the loaded file's entries are
                    // folded into the active map and the file itself is then removed.
                    boolean deleteOnMerge = intent.getBooleanExtra("com.zalvorio.sitibadriah.extra.MERGE_AND_DELETE", false);
                    if (deleteOnMerge) {
                        // The current file is skipped, so the active cache is never merged into
                        // itself and then deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            File file = null;
                            // Relies on a map being registered under the loaded file's name. If
                            // none is found, file stays null and the rest of the merge branch,
                            // including the deletion and the LOADED broadcast, is skipped.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                // mergeFrom is called on the loaded map with the active map as its
                                // argument, and the loaded map then becomes the active one. The
                                // identity check stops a map from being merged into itself.
                                if (cacheMap != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                }
                                // The loaded map replaces the active map and is registered under
                                // currentFile, so lookups by the current name return it from now
                                // on. Its entry under the merged file's name is removed a few
                                // steps below.
                                AudioCacheService.this.cacheMap = cacheMap;
                                putCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                file = getFileStreamPath(filename);
                            }
                            if (file != null) {
                                String filepath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Deletion runs asynchronously and its result is ignored. The
                                    // not-found flag and the LOADED broadcast below follow whether
                                    // or not the deletion later succeeds.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // no-op
                                        }
                                    }).execute(filepath);
                                }
                                // Flags the name in preferences so that mergeCache will not start
                                // another merge for this file.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping the change time makes the merged entries count as
                                // unsaved, so the next saveIfChanged writes them under the current
                                // file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only if it is for the current file.
                        // setCurrentFile with merge reuses the map registered under that name and
                        // folds in the previous map if it is a different object. If no map is
                        // registered, it creates one and starts another load.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            // Drops the queued load for this name, so the saver receiver does not
                            // start it again.
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing the name lets a later loadFile of the same file start.
                            // While loadingFilename holds a name, loadFile ignores repeat requests
                            // for it.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.zalvorio.sitibadriah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
                // Only the load currently in progress is reported as cancelled. Merge loads never
                // set loadingFilename, so their cancellations are not reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.zalvorio.sitibadriah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
                boolean deleteOnMerge = intent.getBooleanExtra("com.zalvorio.sitibadriah.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded, so mergeCache skips it next
                // time. A missing file during the plain load in progress is reported as an error.
                if (deleteOnMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.zalvorio.sitibadriah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
                boolean deleteOnMerge = intent.getBooleanExtra("com.zalvorio.sitibadriah.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. Only the plain load in progress is reported
                // as an error.
                if (!deleteOnMerge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy. The null check in onCreate
     * prevents a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles downloader broadcasts. The local forCurrentFile flag is true when the download was
     * started for the active cache file. Downloads for other cache files are still handled when
     * the active map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The downloader's broadcast carries the cache file name that was current when
            // download() queued the request. Comparing it with currentFile tells whether the file
            // was switched during the download.
            String audioFilename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = (audioFilename != null && audioFilename.equals(currentFile));
            if ("com.zalvorio.sitibadriah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalvorio.sitibadriah.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Uses a set, so a repeated DOWNLOADING report for the same URI adds no
                        // duplicate.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.zalvorio.sitibadriah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalvorio.sitibadriah.extra.TO_PATH");
                        // Sets both the downloaded flag and the state. The state change goes
                        // through statusListener, which stamps lastChangeTime and broadcasts the
                        // change.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent supplied to download() is fired once the file
                        // is in place. A PendingIntent that was already cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do-nothing
                                }
                            }
                        }
                        // Whether to count this download must be decided before the URI leaves the
                        // pending set, because isPending returns false after the removal.
                        boolean doCount = (forCurrentFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started give a counter of 2. The first DOWNLOADED
                        // brings it to 1 with no save. The second brings it to 0, saves if
                        // anything changed and removes the foreground notification.
                        if (doCount) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to a cache file other than the current one, so it is
                    // handed to AudioCacheUpdater with SET_DOWNLOADED to be recorded there. This
                    // happens even when the active map tracks the URI, and
                    // AudioCacheUpdaterReceiver handles the updater's outcome.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.zalvorio.sitibadriah.extra.TO_PATH");
                        if (audioFilename != null && !audioFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()
                                ) {
                            Intent serviceIntent = new Intent("com.zalvorio.sitibadriah.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first, including the
                                // autoplay ones. The three explicit puts after the copy override
                                // any extras with the same names.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.zalvorio.sitibadriah.extra.AUDIO_CACHE_FILENAME", audioFilename);
                            serviceIntent.putExtra("com.zalvorio.sitibadriah.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.zalvorio.sitibadriah.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later,
                            // and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.zalvorio.sitibadriah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(fromUri)) {
                        // Both byte counts default to 0 when the extras are missing.
                        long progressBytes = intent.getLongExtra("com.zalvorio.sitibadriah.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.zalvorio.sitibadriah.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.zalvorio.sitibadriah.extra.TO_PATH");
                        // Keeps only the last path segment, so "/cache/a/b.mp3" is shown as
                        // "b.mp3".
                        String filename = (toPath != null) ? fileNameOf(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id that download() passes to startForeground, so progress
                        // updates replace the content of the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.zalvorio.sitibadriah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(fromUri)) {
                        // The state is set for any tracked URI. The counter and pending set are
                        // touched only for counted downloads, under the same rule as DOWNLOADED.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (forCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.zalvorio.sitibadriah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.zalvorio.sitibadriah.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded in the FILE extra of an
                        // AudioCache ERROR broadcast. Without a message, broadcastError sends an
                        // empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zalvorio.sitibadriah.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, in the same way as the other
     * receivers.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles the outcome of AudioCacheUpdater, which is started for downloads finished under
     * another cache file. If the active map tracked the URI, FileDownloaderReceiver has already
     * removed it from the pending set, so the counter is not decremented twice for it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvorio.sitibadriah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.zalvorio.sitibadriah.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do-nothing
                            }
                        }
                    }
                    // Only URIs still pending affect the counter. Downloads that are not counted
                    // are still announced as DOWNLOADED in the else branch.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.zalvorio.sitibadriah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update only releases the pending entry and the counter. Nothing
                    // is broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zalvorio.sitibadriah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A failed update is handled like a cancelled one, with no error broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Ends a save. For any outcome whose name matches savingFilename, it clears that name and then
     * starts the load queued in pendingLoadFile, so loads wait until the running save is done.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvorio.sitibadriah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is stamped only on success. After a cancelled or failed save,
                    // hasUnsavedChanges stays true and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // loadFile already clears pendingLoadFile when the names match. The
                        // explicit clear afterwards also covers the case where loadFile refused
                        // the request because that file was already loading.
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.zalvorio.sitibadriah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.zalvorio.sitibadriah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file that the active map belongs to. It stays empty until switchFile or a
     * load sets it, and download() sends it with each request.
     */
    private String currentFile = "";
    /**
     * Name of the plain load in progress, or empty when there is none. It is set to empty in
     * onCreate and onDestroy, and it blocks duplicate loadFile calls.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to finish. Save results and a matching loadFile both
     * clear it.
     */
    private String pendingLoadFile = "";
    /**
     * Name of the save in progress, or empty. startSaver refuses a second save of the same name,
     * and the saver receiver acts only on results for this name.
     */
    private String savingFilename;

    /**
     * An optional outside listener to which statusListener forwards each status change. It is
     * skipped while null.
     */
    private ActiveTask.StatusListener listener;

    /**
     * Static, so it is shared by every instance and outlives a single service lifetime within the
     * process. It is created lazily by putCacheMap as a ConcurrentHashMap, which accepts neither
     * null keys nor null values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty key. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String fileKey, AudioCacheMap cacheMap) {
        if (fileKey != null && fileKey.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileKey, cacheMap);
                } else {
                    cacheMaps.remove(fileKey);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, for a registry that does not exist yet, or for a name that
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String fileKey) {
        if (fileKey != null && fileKey.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileKey);
            }
        }
        return null;
    }

    /**
     * Receives the results of deletions done by a map. Success becomes a DELETED broadcast, and
     * failure becomes an ERROR broadcast whose message is formatted with the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The active map. setCurrentFile and the merge path in the loader receiver replace it, and
     * onDestroy nulls it. Each replacement is given both listeners.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change in the active map stamps lastChangeTime, so it counts as unsaved. The
     * change is then broadcast under the state's name and passed on to listener.
     */
    private ActiveTask.StatusListener statusListener = new ActiveTask.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, state.name());
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Both are wall-clock milliseconds starting at 0, so a fresh instance reports no unsaved
     * changes until something changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private boolean hasUnsavedChanges() {
        // Example: a change stamped at 1000 with the last save at 900 returns true. A successful
        // save stamped at 1200 makes it false until the next change.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves the active map under currentFile. startSaver ignores an empty name, so nothing
            // is saved while no file is current.
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Makes audioCacheFilename current. A registered map is reused and optionally merged with the
     * previous one. Otherwise a new map, merged the same way, is registered and a load from disk
     * is started.
     */
    private void setCurrentFile(String audioCacheFilename, boolean doMerge) {
        AudioCacheMap newCacheMap = getCacheMap(audioCacheFilename);
        if (newCacheMap == null) {
            newCacheMap = new AudioCacheMap(deleteListener);
            newCacheMap.statusListener = statusListener;
            if (doMerge && cacheMap != null) {
                newCacheMap.mergeFrom(cacheMap);
            }
            putCacheMap(audioCacheFilename, newCacheMap);
            // The new map is registered before its load starts, so getCacheMap returns it while
            // the load runs and the loader receiver can find it by name.
            loadFile(audioCacheFilename);
        } else {
            // Listeners are attached again because a registered map may have lost them, for
            // example when onDestroy cleared them on the map it released.
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;
            if (doMerge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
        }
        // The map and its file name change together, so downloads started afterwards carry the new
        // name and the receivers compare against it.
        cacheMap = newCacheMap;
        currentFile = audioCacheFilename;
    }

    /**
     * Looks for '/' first and tries '\\' only when there is no '/'. For example, "dir\\x.ogg"
     * gives "x.ogg", "x.ogg" is returned unchanged and null gives "".
     */
    private static String fileNameOf(String pathName) {
        if (pathName == null) {
            return "";
        }
        int index = pathName.lastIndexOf('/');
        if (index < 0) {
            index = pathName.lastIndexOf('\\');
        }
        return (index >= 0) ? pathName.substring(index + 1) : pathName;
    }

    /**
     * Built once and reused. The "audio_cache" channel id matches the channel created in onCreate
     * on Android O and later. The builder is mutable, so text set by a progress update stays until
     * download() resets it to "", and only-alert-once keeps updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sends the URI in FILE and the enum name in STATUS. statusListener calls it for every change
     * in the active map.
     */
    final void broadcastStatusChange(String fromUri, String status) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.sitibadriah.extra.STATUS", status);
        intent.putExtra("com.zalvorio.sitibadriah.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Forwards the downloader's paths. toPath can be null when the downloader sent none.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.sitibadriah.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalvorio.sitibadriah.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.sitibadriah.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalvorio.sitibadriah.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by deleteListener and by the callback in deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.sitibadriah.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalvorio.sitibadriah.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * SAVED, LOADED and CANCELLED name the cache file rather than a URI. CANCELLED is used for
     * both loads and saves.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.sitibadriah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.sitibadriah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.sitibadriah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE
     * extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.sitibadriah.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String location, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.sitibadriah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zalvorio.sitibadriah.extra.FILE", location);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records the flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences, which mergeCache reads. It is static so it can take any Context, apply writes
     * asynchronously, and nothing here clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Creates the set lazily because the field is null whenever nothing is pending.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI or when nothing is pending, so callers need no null checks of
     * their own.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null)
                && (fromUri != null)
                && pendingDownloads.contains(fromUri)
                ;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager and notification manager are fetched first because the receiver
        // registrations and notifications below depend on them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one uses low importance, is
        // hidden on the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already creates a map. Here it is replaced only if it is null or
        // the EMPTY map, and statusListener is attached because the initializer sets only
        // deleteListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvorio.sitibadriah.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalvorio.sitibadriah.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zalvorio.sitibadriah.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalvorio.sitibadriah.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvorio.sitibadriah.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvorio.sitibadriah.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zalvorio.sitibadriah.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvorio.sitibadriah.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the name once the receiver is registered means no save counts as in
                // progress.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvorio.sitibadriah.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zalvorio.sitibadriah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zalvorio.sitibadriah.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvorio.sitibadriah.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resetting the name once the receiver is registered means no load counts as in
                // progress.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvorio.sitibadriah.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zalvorio.sitibadriah.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvorio.sitibadriah.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker results are handled during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was cleared above, so an earlier save still marked in progress does not
        // block this final one. Its result is not received because the saver receiver is already
        // gone. startSaver registers the map under currentFile, so the map stays in the static
        // registry.
        saveIfChanged();
        if (cacheMap != null) {
            // The listeners point back into this instance and are detached before the field is
            // released.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Only defers to the base class.
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        // Only defers to the base class.
        super.onLowMemory();
    }

    /**
     * Refuses an empty name, a null map, or a name already being saved. A save under a different
     * name can start while another is running, and savingFilename then tracks only the newest, so
     * results for the older save are ignored.
     */
    private void startSaver(String audioCacheFilename, AudioCacheMap cacheMap) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0
            && cacheMap != null
                && !audioCacheFilename.equals(savingFilename)
                ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registers the map under the name passed in FILENAME, so the saver's name refers to
            // this map.
            putCacheMap(audioCacheFilename, cacheMap);
            intent.putExtra("com.zalvorio.sitibadriah.extra.FILENAME", audioCacheFilename);
            savingFilename = audioCacheFilename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveFile(String filename) {
        // Always saves the active map, even when SAVE_CACHE named a different file.
        startSaver(filename, cacheMap);
    }

    /**
     * Ignores empty names and a repeat of the load already in progress. Plain loads use
     * startService, and the result arrives at AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)
                ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zalvorio.sitibadriah.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only get the service started, and every
        // call returns START_NOT_STICKY, so the system does not recreate the service after killing
        // it.
        String action = intent.getAction();
        if (action.equals("com.zalvorio.sitibadriah.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.zalvorio.sitibadriah.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, saveFile passes
            // the empty name on and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalvorio.sitibadriah.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // successful save. Without it, the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.zalvorio.sitibadriah.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
            // An empty FILENAME falls back to the current file in the same way.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.zalvorio.sitibadriah.AudioCache.action.SET_ITEM")) {
            // no-op
        } else if (action.equals("com.zalvorio.sitibadriah.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalvorio.sitibadriah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY_INTENT");
            // The return value of download is ignored. Results reach listeners only through
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zalvorio.sitibadriah.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns true whenever the URI is cached, even if the stored path is empty or deletion later
     * fails. Returns false when there is no map, the URI is empty, caching is disabled, or the URI
     * is not cached.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null
                && fromUri != null && fromUri.length() > 0
                && AudioSettings.isCacheEnabled()
                ) {
            if (cacheMap.isCached(fromUri)) {
                final String location = cacheMap.getPath(fromUri);
                if (location != null && location.length() > 0) {
                    File file = new File(location);
                    boolean fileDeleted = !file.exists();
                    // If the file is already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    if (fileDeleted) {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    } else {
                        // Deletion runs asynchronously, so the entry still counts as cached until
                        // the callback runs.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // The callback reads the cacheMap field when it runs, so it
                                // updates whichever map is current at that time, if any.
                                if (success) {
                                    if (cacheMap != null) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(fromUri, location);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, location));
                                }
                            }
                        }).execute(location);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final boolean downloadFile(String fromUri) {
        // A plain download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already cached with an existing file, or
     * has just been queued. Returns false when there is no map, the URI is empty, or caching is
     * disabled.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        // Built before anything else, with empty text so that leftover progress text from an
        // earlier download is cleared.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cache hit counts only when the file still exists. An entry whose file is
                // missing falls through and is downloaded again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        // Sets READY and sends ALREADY_IN_CACHE instead of downloading, and the
                        // counter is not touched.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.zalvorio.sitibadriah.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.zalvorio.sitibadriah.extra.FROM_URI", fromUri);
                        intent.putExtra("com.zalvorio.sitibadriah.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (AudioSettings.isCacheEnabled()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    File cacheDir = new File(AudioCacheMap.getDirectory());
                    // Creates the cache directory if it is missing. The result is not checked, and
                    // mkdirs also returns false when the directory already exists.
                    cacheDir.mkdirs();
                    // The new path is stored in the map and then read back, so the request carries
                    // the path the map holds.
                    String newPath = cacheMap.makePath(fromUri);
                    cacheMap.setPath(fromUri, newPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.zalvorio.sitibadriah.extra.FROM_URI", fromUri);
                    intent.putExtra("com.zalvorio.sitibadriah.extra.TO_PATH", cacheMap.getPath(fromUri));
                    // audio files only
                    intent.putExtra("com.zalvorio.sitibadriah.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this name back. If the current file changes before the
                    // download ends, FileDownloaderReceiver hands the result to AudioCacheUpdater.
                    intent.putExtra("com.zalvorio.sitibadriah.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.zalvorio.sitibadriah.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides whether the cache check above is skipped.
                    intent.putExtra("com.zalvorio.sitibadriah.extra.OVERWRITE", false);
                    // don't download html pages!
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.zalvorio.sitibadriah.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    // The counter and foreground state are set before the downloader starts, and
                    // each successful call adds exactly one. Example: two calls give a count of 2,
                    // and both completions are needed before stopForeground.
                    activeDownloads += 1;
                    startForeground(R.id.audio_download_notification, notification);
                    this.startService(intent);
                    // Marking the URI pending makes repeated calls return early until a result
                    // removes it.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing for an empty name or the current name. With a current file, that map is
     * registered and saved and the new file is made current without merging. With no current file,
     * the new file is made current with a merge, so entries gathered before any file was chosen
     * carry over.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        putCacheMap(currentFile, cacheMap);
                        saveFile(currentFile);
                    } else {
                        setCurrentFile(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Reached when switching away from an existing file, or when there is no active map at
            // all.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Skips names flagged as not found and the current file. Otherwise it starts a
     * merge-and-delete load whose result AudioCacheLoaderReceiver handles. These loads are not
     * recorded in loadingFilename, so they can run alongside a plain load.
     */
    public final void mergeCache(String audioCacheFilename) {
        if (audioCacheFilename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = AudioCacheService.this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + audioCacheFilename, false);
            }
            if (!notFound) {
                if (!audioCacheFilename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.zalvorio.sitibadriah.extra.FILENAME", audioCacheFilename);
                    intent.putExtra("com.zalvorio.sitibadriah.extra.MERGE_AND_DELETE", true);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries. The counter and pending set change later, when
     * the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null
                && fromUri != null && fromUri.length() > 0
                ) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.zalvorio.sitibadriah.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zalvorio.sitibadriah.extra.FROM_URI", fromUri);
                intent.putExtra("com.zalvorio.sitibadriah.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zalvorio.sitibadriah.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Each of the delegating accessors below falls back to a neutral result while there is no
     * active map.
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Where a cached file of this name is kept: its name inside the cache directory.
     */
    public final String getCachedFilePath(String fileName) {
        // Any directory part is dropped first, so "x/y.mp3" maps to y.mp3 inside the cache
        // directory.
        return new File(AudioCacheMap.getDirectory(), fileNameOf(fileName)).getPath();
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // Returns an empty item instead of null while there is no active map.
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    /**
     * Goes through the map, so statusListener stamps the change and broadcasts it.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * The progress value is stored only in the map, and nothing in this class reads it back.
     */
    public final void setProgress(String fromUri, int downloadedBytes) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, downloadedBytes);
        }
    }

}
