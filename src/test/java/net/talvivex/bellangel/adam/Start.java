/*
 * Runs AudioCacheService end to end inside one JUnit test, through a single service instance. The
 * instance gets START, then DOWNLOAD with the URL, and once the download has settled, SAVE_CACHE
 * with the cache filename. ServiceRunner carries out each intent and waits for the answering
 * broadcast, and whatever happens, every broadcast heard is printed at the end.
 */
package net.talvivex.bellangel.adam;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric: starts AudioCacheService, downloads -Durl into the cache, saves
 * the cache as -Dcache and prints the service's broadcasts. Run with
 * mvn -B test -Dtest=Start -Durl=file:///tmp/song.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Every action listened for is this prefix plus a status name.
     */
    private static final String BROADCAST = "net.talvivex.bellangel.adam.AudioCache.broadcast.";

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        String cache = System.getProperty("cache", "audio.cache");
        // Fails before any service is started, so no broadcasts are printed.
        if (url.isEmpty()) throw new IllegalArgumentException("Give the audio to download as -Durl=http:..., https:... or file:...");

        ServiceRunner runner = new ServiceRunner(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "CANCELLED", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
        // The controller is kept so every later intent reaches this same instance rather than a
        // new one.
        ServiceController<AudioCacheService> service = runner.start(AudioCacheService.class,
                new Intent("net.talvivex.bellangel.adam.AudioCache.action.START"));
        try {
            Intent download = new Intent("net.talvivex.bellangel.adam.AudioCache.action.DOWNLOAD");
            download.putExtra("net.talvivex.bellangel.adam.extra.FROM_URI", url);
            runner.send(service, download);
            // The result is not checked: a success, an error or a null after 10 seconds all go on
            // to the save.
            runner.await(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");

            Intent save = new Intent("net.talvivex.bellangel.adam.AudioCache.action.SAVE_CACHE");
            save.putExtra("net.talvivex.bellangel.adam.extra.FILENAME", cache);
            runner.send(service, save);
            runner.await(BROADCAST + "SAVED");
        } finally {
            // Runs even when a step throws; nothing removes broadcasts here, so all of them are
            // printed in the order they arrived.
            for (Intent broadcast : runner.broadcasts) {
                StringBuilder line = new StringBuilder(broadcast.getAction());
                Bundle extras = broadcast.getExtras();
                if (extras != null) {
                    // Each value is printed through its toString.
                    for (String key : extras.keySet()) line.append(' ').append(key).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
            runner.close();
        }
    }
}
