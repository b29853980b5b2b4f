/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread. It finds the map for the
 * given cache filename, either live in AudioCacheService or read from disk, records the key's path
 * as kept and DOWNLOADED, and writes the whole map back to that file. The outcome goes out as
 * SAVED or ERROR in a local broadcast carrying all of the request's extras. Like AudioCacheSaver,
 * it runs in the foreground under the shared notification.
 */
package net.talvivex.bellangel.adam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one, and writes that file.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go to the foreground at once.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored and sends no broadcast.
        if (intent == null || !"net.talvivex.bellangel.adam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.talvivex.bellangel.adam.extra.KEY");
        String path = intent.getStringExtra("net.talvivex.bellangel.adam.extra.PATH");
        String action = "net.talvivex.bellangel.adam.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map of that file, or else the file itself; a missing file starts an
            // empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCapacity());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // setFilePath comes first because its obtain creates the item and trims with this key
            // exempt, so the new item cannot be dropped before setKeep protects it from later
            // trims.
            map.setFilePath(key, path);
            map.setKeep(key, true);
            // The status is set last, so a listener on a registered map already sees path and keep
            // in place; with a path and DOWNLOADED, isCached now returns true for the key.
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The file is written even when the map is the registered one, so disk and memory
                // agree.
                map.writeTo(out);
            }
            action = "net.talvivex.bellangel.adam.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the request's extras, so receivers get the filename, key and path
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
