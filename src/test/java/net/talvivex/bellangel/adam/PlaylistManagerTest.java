/*
 * Tests how PlaylistManager answers its load, save, expand and cancel intents. ServiceRunner
 * starts each service with its intent and collects the local broadcasts, and take waits for one
 * and then drops it. The current playlist is set through a static method, so it outlives any one
 * test and is cleared before and after each. Outcomes are checked through the EXTRA_STATUS names
 * in the broadcasts.
 */
package net.talvivex.bellangel.adam;

import static net.talvivex.bellangel.adam.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;

    private ServiceRunner runner;

    @Before
    public void setUp() {
        // Only these five actions are collected; a broadcast of any other action never reaches
        // take, which would then fail after waiting.
        runner = new ServiceRunner(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
        // Clears the playlist a previous test may have left, so every test starts with no current
        // playlist.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Destroys the services this test started and stops listening, so broadcasts do not carry
        // over to the next test's runner.
        runner.close();
        setCurrentPlaylist(null);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent for PlaylistManager; the filename extra may be null, as the cancel
        // test sends it.
        Intent intent = new Intent(action, null, runner.app, MANAGER);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    private Intent load(String filename, long maxAge) {
        Intent intent = intent(ACTION_LOAD, filename);
        // The file counts as stale when it is older than this many milliseconds; the stale case
        // below uses 1.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    private Intent take(String action) throws Exception {
        // await gives null after about 10 seconds, and the assertion then names the missing
        // action.
        Intent broadcast = runner.await(action);
        assertNotNull(action, broadcast);
        // await returns the first match without removing it, so without this a second take of the
        // same action would get this broadcast again.
        runner.broadcasts.remove(broadcast);
        return broadcast;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    private void save(String id, String title, String file, String filename) throws Exception {
        // A one-track playlist; the null arrays leave titles, descriptions and types unset.
        Playlist playlist = new Playlist.PlaylistExpander(id, title).addTracks(new String[] {file}, null, null, null).build();
        setCurrentPlaylist(playlist);
        runner.start(MANAGER, intent(ACTION_SAVE, filename));
        // Waiting for the saved broadcast means the file is written before the caller goes on.
        take(BROADCAST_PLAYLIST_SAVED);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        save("morning", "Morning", "a.mp3", "morning.playlist");
        // Clearing it makes the check below depend on what the load read from the file.
        setCurrentPlaylist(null);

        runner.start(MANAGER, load("morning.playlist", 60000));

        Intent loaded = take(BROADCAST_PLAYLIST_LOADED);
        assertEquals("morning", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = getCurrentPlaylist();
        assertEquals("Morning", playlist.title);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
        assertEquals(LoadStatus.FRESH, readStatus(runner.app));
    }

    @Test
    public void loadReportsMissingStaleBrokenAndUnnamedFiles() throws Exception {
        runner.start(MANAGER, load("absent.playlist", 60000));
        Intent missing = take(BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals("NOT_FOUND", status(missing));

        save("old", "Old", "o.mp3", "old.playlist");
        // The file is now at least 20 ms old, well past the 1 ms limit of the load below, so it is
        // reported STALE.
        Thread.sleep(20);
        runner.start(MANAGER, load("old.playlist", 1));
        assertEquals("STALE", status(take(BROADCAST_PLAYLIST_NOT_LOADED)));

        try (OutputStream out = runner.app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            // A lone opening brace cannot be read as a playlist, so the load fails with
            // ERROR_LOADING.
            out.write("{".getBytes());
        }
        runner.start(MANAGER, load("broken.playlist", 60000));
        assertEquals("ERROR_LOADING", status(take(BROADCAST_PLAYLIST_NOT_LOADED)));

        // An empty filename gives the general error broadcast, not the not-loaded one, though the
        // status is still ERROR_LOADING.
        runner.start(MANAGER, load("", 60000));
        assertEquals("ERROR_LOADING", status(take(BROADCAST_ERROR)));
    }

    @Test
    public void expandBuildsTheTracksFromArraysAndSaves() throws Exception {
        Intent expand = intent(ACTION_EXPAND, "expanded.playlist");
        // Android's built-in string arrays supply the four lists; their lengths differ, which the
        // type check further down relies on.
        expand.putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes);
        expand.putExtra(EXTRA_TITLES_RES_ID, android.R.array.phoneTypes);
        expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.imProtocols);
        expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes);
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        // setUp left no current playlist, so there is nothing to expand and the service reports
        // ERROR_EXPANDING.
        runner.start(MANAGER, expand);
        assertEquals(LoadStatus.ERROR_EXPANDING.name(), status(take(BROADCAST_ERROR)));

        save("evening", "Evening", "e.mp3", "evening.playlist");
        // The same intent again, now that save has made "evening" the current playlist.
        runner.start(MANAGER, expand);

        Intent expanded = take(BROADCAST_PLAYLIST_EXPANDED);
        assertEquals("evening", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        String[] files = runner.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = runner.app.getResources().getStringArray(android.R.array.phoneTypes);
        Playlist playlist = getCurrentPlaylist();
        // One track for each entry of the files array.
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).file);
        assertEquals(titles[1], playlist.tracks.get(1).title);
        // organizationTypes is shorter than emailAddressTypes: the last track has no type.
        assertEquals("", playlist.tracks.get(files.length - 1).type);
        // The player hears of the expanded playlist, not the one it was built from.
        assertEquals("Playlist expanded: evening Evening, " + files.length + " tracks",
                ShadowLog.getLogsForTag("AudioService").get(0).msg);
        // Sent because of EXTRA_SAVE_AFTER_EXPANDING; the earlier saved broadcast was already
        // removed by save, so this one comes from the expansion and names its file.
        Intent saved = take(BROADCAST_PLAYLIST_SAVED);
        assertEquals("expanded.playlist", saved.getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void cancelBeforeALoadCancelsIt() throws Exception {
        save("night", "Night", "n.mp3", "night.playlist");
        // The cancel goes first, to a freshly built service, and the load then goes to that same
        // instance, so the service already holds the cancel when the load arrives.
        ServiceController<PlaylistManager> manager =
                runner.start(MANAGER, intent(ACTION_CANCEL, null));

        runner.send(manager, load("night.playlist", 60000));

        Intent error = take(BROADCAST_ERROR);
        assertEquals("CANCELLED_LOADING", status(error));
    }
}
