/*
 * Robolectric tests of the audio cache map: eviction at capacity, merging one map into another,
 * and when an entry counts as cached.
 */
package net.talvivex.bellangel.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void capacityRemovesTheOldestUnkeptItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The capacity is 2, and the listener records each removed key with its success flag, so a
        // removal whose file was deleted shows as "old true".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, succeeded) -> deleted.add(key + " " + succeeded));
        File old = File.createTempFile("old", ".mp3");
        // Three keys go into a two-item map. "kept" is older than "old" but is marked kept, so
        // adding "new" must evict "old" and delete its temp file.
        map.setKeep("kept", true);
        map.setFilePath("old", old.getPath());
        map.setStatus("new", CacheItem.State.QUEUED);

        assertFalse(map.contains("old"));
        assertFalse(old.exists());
        assertEquals(List.of("old true"), deleted);
        assertTrue(map.contains("kept"));
        assertTrue(map.contains("new"));
    }

    @Test
    public void mergeFromTakesTheOtherMapsItems() {
        // No removal listener is passed, and a capacity of 10 is never reached in this test.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("both", CacheItem.State.QUEUED);
        map.setStatus("mine", CacheItem.State.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("both", CacheItem.State.DOWNLOADED);
        other.setPriority("theirs", 3);

        // "both" is in both maps, and after the merge it has the other map's status.
        map.mergeFrom(other);

        assertEquals(CacheItem.State.DOWNLOADED, map.getItem("both").status);
        assertTrue(map.contains("mine"));
        assertEquals(3, map.getItem("theirs").priority);
    }

    @Test
    public void isCachedNeedsAPathAndAReadyOrDownloadedStatus() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("no path", CacheItem.State.DOWNLOADED);
        map.setFilePath("downloading", "/cache/d.mp3");
        map.setStatus("downloading", CacheItem.State.DOWNLOADING);
        map.setFilePath("downloaded", "/cache/e.mp3");
        map.setStatus("downloaded", CacheItem.State.DOWNLOADED);
        // "ready" only gets a path. It still counts as cached, so the test relies on a path-only
        // item having READY status.
        map.setFilePath("ready", "/cache/r.mp3");

        assertFalse(map.isCached("no path"));
        assertFalse(map.isCached("downloading"));
        assertFalse(map.isCached("absent"));
        assertTrue(map.isCached("downloaded"));
        assertTrue(map.isCached("ready"));
    }
}
