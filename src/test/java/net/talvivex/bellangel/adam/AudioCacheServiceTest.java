/*
 * Robolectric tests that drive the audio cache service with intents against a local HTTP server,
 * then check the broadcasts, cached files and item states that follow. setUp starts a new server
 * and service for each test, and tearDown closes them. Each test sends an action, waits for the
 * broadcast that ends it, and then looks at the service's map, files on disk or shared
 * preferences.
 */
package net.talvivex.bellangel.adam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every broadcast action starts with this prefix. actions() removes it, so a test compares
     * short names such as "DOWNLOADED".
     */
    private static final String BROADCAST = "net.talvivex.bellangel.adam.AudioCache.broadcast.";
    private static final String EXTRA = "net.talvivex.bellangel.adam.extra.";
    /**
     * These are the bytes the server sends for every non-HTML path, so a cached file must match
     * them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to cache".getBytes();

    private HttpServer server;
    private String base;
    private ServiceRunner runner;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and the port is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The test server's rules: paths ending in .html get an HTML body with a text/html
            // type, and paths starting with /missing get a 404. So /page.html returns 200
            // text/html, and /missing.mp3 returns 404 audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These are the eight broadcast actions the tests wait for or count through
        // runner.broadcasts.
        runner = new ServiceRunner(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
        controller = runner.start(AudioCacheService.class, new Intent("net.talvivex.bellangel.adam.AudioCache.action.START"));
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The runner is closed before the server is stopped.
        runner.close();
        server.stop(0);
    }

    private Intent download(String uri) {
        Intent intent = new Intent("net.talvivex.bellangel.adam.AudioCache.action.DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", uri);
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : runner.broadcasts) {
            // STATUS_CHANGE broadcasts are left out, so the list shows only the outcome events in
            // the order they arrived.
            if (!broadcast.getAction().endsWith("STATUS_CHANGE")) actions.add(broadcast.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    @Test
    public void downloadsServedAudioIntoTheCacheOnce() throws Exception {
        String uri = base + "/song.mp3";
        runner.send(controller, download(uri));
        // A null result counts as the broadcast never arriving, which is why each await is
        // followed by assertNotNull.
        Intent downloaded = runner.await(BROADCAST + "DOWNLOADED");

        assertNotNull(downloaded);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri).status);
        // An item downloaded through the service ends up marked as kept.
        assertTrue(service.getItem(uri).keep);

        // Asking again for the same URI must not download it a second time. It answers
        // ALREADY_IN_CACHE, and the service leaves the foreground.
        runner.send(controller, download(uri));
        assertNotNull(runner.await(BROADCAST + "ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // There are two ways a download is refused: an HTTP 404, and an HTML content type on a 200
        // response.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            // Clearing stops the second round's await from matching the ERROR left by the first
            // round.
            runner.broadcasts.clear();
            runner.send(controller, download(uri));

            assertNotNull(uri, runner.await(BROADCAST + "ERROR"));
            assertEquals(CacheItem.State.ERROR, service.getItem(uri).status);
            // The item still has a path after the error, but no file may be left at that path.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOfADownloadedItem() throws Exception {
        String uri = base + "/kept.mp3";
        File file = File.createTempFile("kept", ".mp3");
        // The downloaded item is set up straight in the map without any network call, so DELETE is
        // tested on its own.
        service.cacheMap.setFilePath(uri, file.getPath());
        service.cacheMap.setKeep(uri, true);
        service.cacheMap.setStatus(uri, CacheItem.State.DOWNLOADED);

        Intent delete = new Intent("net.talvivex.bellangel.adam.AudioCache.action.DELETE");
        delete.putExtra(EXTRA + "FROM_URI", uri);
        runner.send(controller, delete);

        Intent deleted = runner.await(BROADCAST + "DELETED");
        assertNotNull(deleted);
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // After the delete, the item stays in the map, reset to READY and no longer kept.
        assertEquals(CacheItem.State.READY, service.getItem(uri).status);
        assertFalse(service.getItem(uri).keep);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientHearsStatusChanges() throws Exception {
        List<String> heard = new ArrayList<>();
        // onBind returns a ServiceBinder. The generic cast cannot be checked, which is why the
        // warning is suppressed.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        binder.getService().setStatusListener((key, status) -> heard.add(key + " " + status));

        service.setItemStatus("a.mp3", CacheItem.State.QUEUED);

        // This is checked right after the call with no wait, so the listener is called
        // synchronously. The broadcast also carries the key and the status name.
        assertEquals(List.of("a.mp3 QUEUED"), heard);
        Intent change = runner.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("a.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savedCacheIsSelectedBackInAFreshService() throws Exception {
        service.setItemStatusAt("a.mp3", 5, CacheItem.State.DOWNLOADED);
        Intent save = new Intent("net.talvivex.bellangel.adam.AudioCache.action.SAVE_CACHE");
        save.putExtra(EXTRA + "FILENAME", "saved.cache");
        runner.send(controller, save);
        assertNotNull(runner.await(BROADCAST + "SAVED"));
        // With null put under this name, the status and priority checked below must come from what
        // SAVE_CACHE wrote to the file.
        AudioCacheService.putCacheMap("saved.cache", null);

        ServiceController<AudioCacheService> freshController = runner.start(AudioCacheService.class,
                new Intent("net.talvivex.bellangel.adam.AudioCache.action.START"));
        AudioCacheService fresh = freshController.get();
        fresh.selectCache("saved.cache", false);

        Intent loaded = runner.await(BROADCAST + "LOADED");
        assertEquals("saved.cache", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.State.DOWNLOADED, fresh.getItem("a.mp3").status);
        assertEquals(5, fresh.getItem("a.mp3").priority);

        // Selecting a file name that was never saved ends in ERROR, not LOADED.
        fresh.selectCache("never-saved.cache", false);
        assertNotNull(runner.await(BROADCAST + "ERROR"));

        // A load request for a file other than the current one is applied too.
        runner.broadcasts.clear();
        Intent load = new Intent("net.talvivex.bellangel.adam.AudioCache.action.LOAD_CACHE");
        load.putExtra(EXTRA + "FILENAME", "saved.cache");
        runner.send(freshController, load);
        assertNotNull(runner.await(BROADCAST + "LOADED"));
    }

    @Test
    public void mergeFoldsAnotherCacheFileIntoTheCurrentMap() throws Exception {
        service.setItemStatus("current.mp3", CacheItem.State.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("other.mp3", CacheItem.State.DOWNLOADED);
        // The other map is written with writeTo into the app's private files, where the loader
        // reads it by name.
        try (OutputStream out = runner.app.openFileOutput("other.cache", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }

        Intent load = new Intent(runner.app, AudioCacheLoader.class);
        load.putExtra(EXTRA + "FILENAME", "other.cache");
        // MERGE_AND_DELETE makes the loader add the file's items to the current map and then
        // delete the file.
        load.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        runner.start(AudioCacheLoader.class, load);

        assertNotNull(runner.await(BROADCAST + "LOADED"));
        // The merge keeps the map's own items and adds the items from the file.
        assertTrue(service.hasItem("current.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem("other.mp3").status);
        File file = runner.app.getFileStreamPath("other.cache");
        // The file may be deleted after LOADED is sent, so this polls for up to 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && file.exists(); i++) Thread.sleep(10);
        assertFalse(file.exists());
        // After a merge-and-delete, a "notfound_" preference named after the file is set to true.
        assertTrue(runner.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.cache", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "/elsewhere.mp3";
        Intent intent = new Intent(runner.app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", File.createTempFile("elsewhere", ".mp3").getPath());
        // Naming a different cache file sends the result there: the running service's map never
        // gets the item, but the saved file does.
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache");
        runner.start(FileDownloader.class, intent);

        assertNotNull(runner.await(BROADCAST + "DOWNLOADED"));
        assertFalse(service.hasItem(uri));
        AudioCacheMap saved;
        try (InputStream in = runner.app.openFileInput("elsewhere.cache")) {
            // The saved file is read back with a capacity of 10, the same size as the maps built
            // in these tests.
            saved = AudioCacheMap.readFrom(in, 10);
        }
        assertTrue(saved.isCached(uri));
        assertTrue(saved.getItem(uri).keep);
    }
}
