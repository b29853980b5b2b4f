/*
 * Keeps an in-memory cache of downloaded audio items for the selected cache file and coordinates
 * the helper services that download files and that save, load and update cache files. Requests
 * arrive as start intents or through the bound AudioCacheApi methods. Helpers report back through
 * local broadcasts, which four inner receivers turn into map updates and into the service's own
 * broadcasts. Each download request raises a counter behind one foreground notification, and each
 * finished, cancelled or failed download lowers it; at zero, a changed cache is saved and
 * foreground mode ends. Maps are exchanged with the helpers through a static registry keyed by
 * cache filename, and the times of the last change and the last save decide whether a save is
 * needed.
 */
package net.talvivex.bellangel.adam;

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

public class AudioCacheService extends Service implements AudioCacheApi {
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is in cacheMap. Empty means none is selected, and
     * SAVE_CACHE and LOAD_CACHE fall back to it only when it is non-empty.
     */
    String currentFile = "";
    /**
     * Millisecond time of the last SAVED broadcast for the file being saved; hasUnsavedChanges
     * compares it with lastChangeTime.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    /**
     * File a save is running for, or empty. startSaving refuses a second save of the same name
     * until a saver SAVED, CANCELLED or ERROR broadcast clears it.
     */
    private String savingFilename;
    /**
     * File a load is running for, or empty. loadCache will not restart the same load, and loader
     * results for other names are ignored unless they match currentFile.
     */
    private String loadingFilename;
    /**
     * A load deferred until the running save ends; each saver outcome starts it and then clears
     * it.
     */
    private String queuedLoad = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of downloads holding the foreground notification. startForegroundNotification raises
     * it and finishDownload lowers it, clamping at zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose download is outstanding. The set is dropped to null instead of being left empty,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Declared before cacheMap so the field initializer below receives a non-null callback.
     * Reports each deletion made by the map as a DELETED broadcast, or as an error naming the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = (key, path, succeeded) -> {
        if (succeeded) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created with the delete callback only. statusCallback is declared later and is attached in
     * onCreate, and this map is replaced whenever another cache file is selected or merged.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
    /**
     * Each status change counts as an unsaved change because it moves lastChangeTime forward. It
     * is then broadcast with the status name and key, and passed on to the listener set through
     * setStatusListener, if there is one.
     */
    private AudioCacheApi.StatusListener statusCallback = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.STATUS", status.name());
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    };
    /**
     * Process-wide registry from cache filename to map, created on the first put. The saver and
     * loader intents carry only a filename, so maps travel through this registry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns FileDownloader broadcasts into cache state. An event is handled only for a non-empty
     * key that is either in the current map or came from a download started for the current cache
     * file, as recorded in AUDIO_CACHE_FILENAME.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.AUDIO_CACHE_FILENAME");
            // download() stamps each request with currentFile, so this is false when another cache
            // file was selected after the download began.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            if ("net.talvivex.bellangel.adam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("net.talvivex.bellangel.adam.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.State.DOWNLOADING);
                    // Adding a key again is harmless, because the set holds each key once.
                    addPendingDownload(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.talvivex.bellangel.adam.extra.FROM_URI", key);
                    broadcast.putExtra("net.talvivex.bellangel.adam.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("net.talvivex.bellangel.adam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("net.talvivex.bellangel.adam.extra.TO_PATH");
                        // A finished download is flagged to keep and marked DOWNLOADED. The status
                        // callback records this as a change for the next save.
                        cacheMap.setKeep(key, true);
                        cacheMap.setStatus(key, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.talvivex.bellangel.adam.extra.AUTOPLAY", false);

                        if (autoplay) {
                            // Autoplay fires only when both the AUTOPLAY flag and a PendingIntent
                            // came with the download; a cancelled PendingIntent is ignored.
                            PendingIntent pending = intent.getParcelableExtra("net.talvivex.bellangel.adam.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to play.
                                }
                            }
                        }

                        // Read before removePendingDownload, which would make isPending false.
                        // finishDownload must run once for each download that download() counted,
                        // and a current-file download counts even if it is no longer pending.
                        boolean pending = isCurrentFile || isPending(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if (pending) finishDownload();
                    }

                    // A download begun for another cache file is handed to the updater so that
                    // file records it too, even when the current map also holds the key.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("net.talvivex.bellangel.adam.extra.TO_PATH");
                        startUpdater(filename, key, path, intent);
                    }
                }
            }

            if ("net.talvivex.bellangel.adam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FROM_URI");
                if (key != null && key.length() > 0 &&(isCurrentFile || cacheMap.contains(key))) {
                    // Missing extras default to zero, which draws an empty bar.
                    long current = intent.getLongExtra("net.talvivex.bellangel.adam.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.talvivex.bellangel.adam.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("net.talvivex.bellangel.adam.extra.TO_PATH");
                    // Shows only the last path segment, for example "c.mp3" from
                    // "/data/cache/c.mp3".
                    String filenameOnly = path != null ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int)total, (int)current,false)
                            .build();
                    // Uses the foreground notification's id, so the progress bar updates the same
                    // notification that keeps the service in the foreground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("net.talvivex.bellangel.adam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FROM_URI");
                if (key != null && key.length() > 0 &&(isCurrentFile || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.State.CANCELLED);
                    // Only a pending key, or any key of the current file, gives back its slot in
                    // the download count.
                    boolean pending = isCurrentFile || isPending(key);

                    if (pending) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }

            if ("net.talvivex.bellangel.adam.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("net.talvivex.bellangel.adam.extra.ERROR_MESSAGE");

                    // A message from the downloader is passed on with the key; otherwise a generic
                    // error with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.talvivex.bellangel.adam.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FILE", key);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    boolean pending = isCurrentFile || isPending(key);
                    if (pending) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE set, the loaded file is folded into
     * the current map and then removed; otherwise only the running load or the current file is
     * accepted, and other results are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("net.talvivex.bellangel.adam.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        // LOADED is rebroadcast only when the merge took place, that is, when a
                        // map was registered under a name other than currentFile.
                        boolean success = mergeCache(filename);
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile) || filename.equals(loadingFilename)) {
                        // With save set to true, entries already in the current map are merged
                        // into the loaded map before it becomes current.
                        selectCache(filename, true);
                        if (filename.equals(queuedLoad)) queuedLoad = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after selectCache. If no map were registered under the
                        // name, selectCache calls loadCache, which skips a name equal to
                        // loadingFilename, so the same load is not started again.
                        loadingFilename = "";
                    }
                }
            }

            if ("net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
                // A cancel for anything other than the running load is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("net.talvivex.bellangel.adam.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    // A missing merge source is flagged in preferences, and no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("net.talvivex.bellangel.adam.extra.MERGE_AND_DELETE", false);

                // Errors on merge loads are dropped without a broadcast.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes, but only for the save in progress. Each outcome clears
     * savingFilename and then starts any load deferred in queuedLoad, so that load follows the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.talvivex.bellangel.adam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSavedTime, so a cancelled or failed save
                    // leaves hasUnsavedChanges true.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.talvivex.bellangel.adam.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";

                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        // loadCache already clears queuedLoad when the names match. Clearing it
                        // here also covers a name that loadCache skipped because it was already
                        // loading.
                        queuedLoad = "";
                    }
                }
            }

            if ("net.talvivex.bellangel.adam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }

            if ("net.talvivex.bellangel.adam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's result after a download for another cache file was recorded in that
     * file. SAVED fires any autoplay intent and always rebroadcasts DOWNLOADED, and every outcome
     * frees the download slot while the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.talvivex.bellangel.adam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.talvivex.bellangel.adam.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.talvivex.bellangel.adam.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.talvivex.bellangel.adam.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("net.talvivex.bellangel.adam.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // The autoplay target is gone; nothing to play.
                            }
                        }
                    }
                    // The downloader receiver may already have released the key when the current
                    // map also held it; in that case finishDownload must not run a second time.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("net.talvivex.bellangel.adam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.talvivex.bellangel.adam.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }

            if ("net.talvivex.bellangel.adam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.talvivex.bellangel.adam.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Static so the field initializer can call it before onCreate; each new map in this service is
     * sized from it.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call counts one download. All downloads share one notification id, so startForeground
     * only refreshes the notification that is already shown.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, because ConcurrentHashMap rejects null values; a null or empty
     * name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Hands a downloaded item of another cache file to the updater service.
    private void startUpdater(String filename, String key, String path, Intent source) {
        // Nothing is started unless all three strings are non-empty.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent update = new Intent("net.talvivex.bellangel.adam.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // The downloader's extras, including any autoplay flag and PendingIntent, are
                // copied first, and the three puts below then overwrite their own entries.
                update.putExtras(source.getExtras());
            }
            update.putExtra("net.talvivex.bellangel.adam.extra.AUDIO_CACHE_FILENAME", filename);
            update.putExtra("net.talvivex.bellangel.adam.extra.KEY", key);
            update.putExtra("net.talvivex.bellangel.adam.extra.PATH", path);
            ContextCompat.startForegroundService(this, update);
        }
    }

    /**
     * Records "notfound_" plus the filename as true in this service's private preferences; apply
     * writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, because the intent carries
     * only the name. A save for the name that is already being saved is refused, so a burst of
     * requests starts only one save.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent save = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            save.putExtra("net.talvivex.bellangel.adam.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, save);
        }
    }

    /**
     * Returns null for an empty name, before the first put, or when no map is registered under the
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Takes the map registered under filename, copies the current map's entries into it, and makes
     * it the current map, registered under currentFile. The source file is then deleted, flagged
     * as not found, and dropped from the registry. Returns false and changes nothing when the name
     * is empty, equals currentFile, or has no registered map.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap srcMap = getCacheMap(filename);
            if (srcMap != null) {
                if (srcMap != null) {
                    // From here on, the adopted map reports its deletions and status changes
                    // through this service.
                    srcMap.deleteCallback = deleteCallback;
                    srcMap.statusCallback = statusCallback;
                    if (srcMap != cacheMap && cacheMap != null) {
                        srcMap.mergeFrom(cacheMap);
                    }
                    cacheMap = srcMap;
                    putCacheMap(currentFile, cacheMap);
                }
                File f = getFileStreamPath(filename);
                String path = f.getAbsolutePath();
                if (f.exists()) {
                    // The deletion result is not checked; the not-found flag below is set in
                    // either case.
                    new FileDeleteTask(success -> {
                        // The merged cache file is dropped whatever the result.
                    }).execute(path);
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves only if something changed since the last successful save.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FROM_URI", from);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a change at 1000 ms and a save at 1500 ms give false; a status change at 2000 ms
     * then gives true. Both values start at zero, so nothing counts as unsaved before the first
     * change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and reused, so each progress update only swaps the text and the bar. The channel
     * id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Once the last key leaves, the set is dropped, and addPendingDownload creates a new one when
     * needed.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Example: two started downloads raise the count to 2. The first DOWNLOADED lowers it to 1 and
     * nothing else happens; the second lowers it to 0, which saves a changed cache and removes the
     * notification. An extra call is clamped back to 0.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Splits on the last '/', or on the last '\' when there is no '/'. So "a/b.mp3" and "a\b.mp3"
     * both give "b.mp3", and "b.mp3" comes back unchanged.
     */
    private static String getFileName(String fullPath) {
        if (fullPath == null) return "";
        int index = fullPath.lastIndexOf('/');
        if (index < 0) index = fullPath.lastIndexOf('\\');
        if (index >= 0) fullPath = fullPath.substring(index + 1);
        return fullPath;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name, whether or not it changed.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    public final void setItemPriority(String key, int priority) {
        if (cacheMap != null) {
            cacheMap.setPriority(key, priority);
        }
    }

    public final void setItemStatusAt(String key, int priority, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(key, priority, status);
        }
    }

    /**
     * Also used by the updater receiver for downloads recorded in another cache file.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FROM_URI", from);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemStatus(String key, CacheItem.State status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * With no map registered under filename, a fresh empty map becomes current and a load is
     * started; the LOADED broadcast later calls back here with save set to true. With a registered
     * map, that map becomes current, and when save is set and it differs from the old map, the old
     * entries are merged into it. In both cases currentFile changes before any load finishes.
     */
    final void selectCache(String filename, boolean save) {
        AudioCacheMap loaded = getCacheMap(filename);
        if (loaded == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            loaded.deleteCallback = deleteCallback;
            loaded.statusCallback = statusCallback;
            if (save && cacheMap != null && loaded != cacheMap) {
                loaded.mergeFrom(cacheMap);
            }
            cacheMap = loaded;
        }
        currentFile = filename;
    }

    /**
     * Returns true when the request is already pending, the file is already cached, or a download
     * was started. Returns false when there is no map, no URI, or no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pending) {
        // Checked before the counter is raised, so a repeated request takes no slot.
        if (isPending(fromUri)) {
            return true; // Already pending
        }

        // The counter goes up before any check. Every path below except a started download calls
        // finishDownload to give the slot back; a started download gives it back when the
        // downloader reports its end.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an item the map lists as cached is reused only if its file still
            // exists; otherwise it is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                File already = new File(path);
                if (already.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    finishDownload();
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);
                // The cache directory is created, if missing, before the target path is generated.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String filePath = cacheMap.generateFilePath(fromUri);
                // The generated path is stored in the map first and then read back for TO_PATH, so
                // the intent carries what the map holds.
                cacheMap.setFilePath(fromUri, filePath);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("net.talvivex.bellangel.adam.extra.FROM_URI", fromUri);
                download.putExtra("net.talvivex.bellangel.adam.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                download.putExtra("net.talvivex.bellangel.adam.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("net.talvivex.bellangel.adam.extra.AUTOPLAY", autoplay);
                // Lets the downloader receiver tell whether the result belongs to the cache file
                // that was current when the download began.
                download.putExtra("net.talvivex.bellangel.adam.extra.AUDIO_CACHE_FILENAME", currentFile);
                download.putExtra("net.talvivex.bellangel.adam.extra.TIMESTAMP", System.currentTimeMillis());
                if (pending != null) download.putExtra("net.talvivex.bellangel.adam.extra.AUTOPLAY_INTENT", pending);
                download.putExtra("net.talvivex.bellangel.adam.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                download.putStringArrayListExtra("net.talvivex.bellangel.adam.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(download);
                // The key is marked pending at once, so a second request for it stops at the
                // isPending check until a downloader or updater outcome releases it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    public final String getCachePath() {
        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    /**
     * A load already running for the same name is not restarted. Only one load is tracked:
     * starting a different name replaces loadingFilename, so later results for the earlier name
     * are accepted only if that name is currentFile.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("net.talvivex.bellangel.adam.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(load);
                if (filename.equals(queuedLoad)) queuedLoad = "";
            }
        }
    }

    final void broadcastDeleted(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FROM_URI", from);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemKeep(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(key, keep);
        }
    }

    /**
     * Generic error: an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns false for a null key or when no set exists.
     */
    final boolean isPending(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Shorthand for download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false,null);
    }

    /**
     * Returns true whenever the item is cached and the network check passes, even when no path is
     * stored and nothing is done. The file is removed on a background task; the item then loses
     * keep and goes back to READY, and DELETED or an error is broadcast. If the file is already
     * gone, the item is reset at once without a broadcast.
     */
    public final boolean deleteItem(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable() && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        new FileDeleteTask(success -> {
                            if (success) {
                                cacheMap.setKeep(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.State.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setKeep(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * These accessors return neutral values while no map is set, as after onDestroy.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isItemPresent(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getItemKey(String key) {
        if (cacheMap != null) {
            return cacheMap.getKey(key);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.talvivex.bellangel.adam.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Dispatches on the action, so every start intent must carry one. START_NOT_STICKY means a
        // killed service is not restarted just to redeliver intents.
        String action = intent.getAction();

        if (action.equals("net.talvivex.bellangel.adam.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("net.talvivex.bellangel.adam.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
            // An empty name falls back to currentFile; if both are empty, startSaving ignores the
            // request.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("net.talvivex.bellangel.adam.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
            // hasUnsavedChanges is true.
            boolean saveNeeded = !onlyIfChanged || hasUnsavedChanges();

            if (saveNeeded) {
                saveCache(filename);
            }
        } else if (action.equals("net.talvivex.bellangel.adam.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // The same fallback applies here; a load for a name that is already loading is
            // skipped.
            loadCache(filename);
        } else if (action.equals("net.talvivex.bellangel.adam.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("net.talvivex.bellangel.adam.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FROM_URI");
            // Missing extras default to no overwrite and no autoplay.
            boolean overwrite = intent.getBooleanExtra("net.talvivex.bellangel.adam.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.talvivex.bellangel.adam.extra.AUTOPLAY", false);
            PendingIntent pending = intent.getParcelableExtra("net.talvivex.bellangel.adam.extra.AUTOPLAY_INTENT");
            // The return value is dropped; the outcome reaches clients through broadcasts.
            download(fromUri, overwrite, autoplay, pending);
        } else if (action.equals("net.talvivex.bellangel.adam.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on, and the "audio_cache" id must match
        // getNotificationBuilder. The channel has low importance, with no lights, vibration or
        // badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally created the map already. It is replaced only when missing
        // or equal to the shared EMPTY_MAP, and in every case the status callback is attached here
        // because the initializer could not attach it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        cacheMap.statusCallback = statusCallback;

        // Each receiver is registered once per service instance, and only for its own helper's
        // actions.
        if (downloaderReceiver == null) {
            IntentFilter listenerFilter = new IntentFilter("net.talvivex.bellangel.adam.FileDownloader.broadcast.DOWNLOADED");
            listenerFilter.addAction("net.talvivex.bellangel.adam.FileDownloader.broadcast.DOWNLOADING");
            listenerFilter.addAction("net.talvivex.bellangel.adam.FileDownloader.broadcast.PROGRESS");
            listenerFilter.addAction("net.talvivex.bellangel.adam.FileDownloader.broadcast.CANCELLED");
            listenerFilter.addAction("net.talvivex.bellangel.adam.FileDownloader.broadcast.ERROR");
            listenerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, listenerFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.talvivex.bellangel.adam.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.talvivex.bellangel.adam.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.talvivex.bellangel.adam.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The field starts as null; setting it to empty marks that no save is running.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.talvivex.bellangel.adam.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.talvivex.bellangel.adam.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.talvivex.bellangel.adam.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result changes state during teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the final save below start, even if an earlier save of
            // the same file never reported back.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Final save of any unsaved changes; it must run before cacheMap is set to null.
        saveCurrentCache();
        // The map may stay in the static registry after the service is gone, so its callbacks are
        // cut to stop it from reaching into this instance.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
