/*
 * Runs on the IntentService worker thread, one request at a time. It parses the named file from
 * the app's files folder into an AudioCacheMap sized by AudioCacheService.getDefaultCapacity() and
 * hands the result to AudioCacheService.putCacheMap. It then reports LOADED, FILE_NOT_FOUND or
 * ERROR in a local broadcast that echoes the request's filename and merge flag.
 */
package net.talvivex.bellangel.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder and registers it with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
        // The merge flag is only passed back in the broadcast; this service neither merges nor
        // deletes anything, so a receiver must act on it.
        boolean merge = intent.getBooleanExtra("net.talvivex.bellangel.adam.extra.MERGE_AND_DELETE", false);
        String action;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCapacity()));
            action = "net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so its clause must come before the combined
            // one for a missing file to report FILE_NOT_FOUND.
            action = "net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // readFrom wraps unparsable content into IOException; on every failure putCacheMap is
            // never reached, so nothing is registered under the filename.
            action = "net.talvivex.bellangel.adam.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FILENAME", filename);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
