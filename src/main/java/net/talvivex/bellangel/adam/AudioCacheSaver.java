/*
 * Saves a map registered in AudioCacheService to disk on the IntentService worker thread. The map
 * is looked up by filename, written as JSON with writeTo over any earlier file of that name, and
 * the outcome goes out as a local SAVED or ERROR broadcast carrying the filename. While requests
 * are handled, the service runs in the foreground with an ongoing notification.
 */
package net.talvivex.bellangel.adam;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache helpers' foreground work, on the channel AudioCacheService
     * creates.
     */
    static Notification buildNotification(Context context) {
        // AudioCacheUpdater reuses this builder with the same notification id, so both services
        // show the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go to the foreground at once.
        startForeground(R.id.audio_download_notification, buildNotification(this));
        // super queues the intent for onHandleIntent, which runs later on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification when the service ends after its queue
        // empties.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the action unless writeTo returns normally, so a missing map and a failed
        // write both report ERROR.
        String action = "net.talvivex.bellangel.adam.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                action = "net.talvivex.bellangel.adam.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // openFileOutput rejects a name containing a path separator with
                // IllegalArgumentException, which is caught here, so it ends in ERROR like an
                // IOException.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.talvivex.bellangel.adam.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
