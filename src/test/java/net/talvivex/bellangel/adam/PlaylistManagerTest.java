package net.talvivex.bellangel.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager> MANAGER =
            Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.class;

    private ServiceRunner runner;

    @Before
    public void setUp() {
        runner = new ServiceRunner(managerBroadcasts());
        Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        runner.close();
        Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.setCurrentPlaylist(null);
    }

    private static String[] managerBroadcasts() {
        return new String[] {
                Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_ERROR};
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(action, null, runner.app, MANAGER);
        intent.putExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_FILENAME, filename);
        return intent;
    }

    private Intent load(String filename, long maxAge) {
        Intent intent = intent(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.ACTION_LOAD, filename);
        intent.putExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    private Intent take(String action) throws Exception {
        Intent broadcast = runner.await(action);
        assertNotNull(action, broadcast);
        runner.broadcasts.remove(broadcast);
        return broadcast;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_STATUS);
    }

    private void save(String id, String title, String file, String filename) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(id, title).addTracks(new String[] {file}, null, null, null).build();
        Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.setCurrentPlaylist(playlist);
        runner.start(MANAGER, intent(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.ACTION_SAVE, filename));
        take(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        save("morning", "Morning", "a.mp3", "morning.playlist");
        Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.setCurrentPlaylist(null);

        runner.start(MANAGER, load("morning.playlist", 60000));

        Intent loaded = take(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals("morning", loaded.getStringExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", playlist.title);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
        assertEquals(LoadStatus.FRESH, Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.readStatus(runner.app));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        runner.start(MANAGER, load("absent.playlist", 60000));
        Intent missing = take(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals("NOT_FOUND", status(missing));

        save("old", "Old", "o.mp3", "old.playlist");
        Thread.sleep(20);
        runner.start(MANAGER, load("old.playlist", 1));
        assertEquals("STALE", status(take(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));

        runner.start(MANAGER, load("", 60000));
        assertEquals("ERROR_LOADING", status(take(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_ERROR)));
    }

    @Test
    public void expandBuildsTheTracksFromArraysAndSaves() throws Exception {
        Intent expand = intent(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.ACTION_EXPAND, "expanded.playlist");
        expand.putExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes);
        expand.putExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.phoneTypes);
        expand.putExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.imProtocols);
        expand.putExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes);
        expand.putExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

        runner.start(MANAGER, expand);
        assertEquals(LoadStatus.ERROR_EXPANDING.name(), status(take(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_ERROR)));

        save("evening", "Evening", "e.mp3", "evening.playlist");
        runner.start(MANAGER, expand);

        Intent expanded = take(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        assertEquals("evening", expanded.getStringExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_PLAYLIST_ID));
        String[] files = runner.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = runner.app.getResources().getStringArray(android.R.array.phoneTypes);
        Playlist playlist = Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).file);
        assertEquals(titles[1], playlist.tracks.get(1).title);
        Intent saved = take(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertEquals("expanded.playlist", saved.getStringExtra(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.EXTRA_FILENAME));
    }

    @Test
    public void cancelBeforeALoadCancelsIt() throws Exception {
        save("night", "Night", "n.mp3", "night.playlist");
        ServiceController<Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager> manager =
                runner.start(MANAGER, intent(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.ACTION_CANCEL, null));

        runner.send(manager, load("night.playlist", 60000));

        Intent error = take(Audioplayer_1577337952_e2c35cb565_10d25e694b_PlaylistManager.BROADCAST_ERROR);
        assertEquals("CANCELLED_LOADING", status(error));
    }
}
