/*
 * Checks AudioCacheMap as a size-bounded cache that evicts its least recently used entry and
 * merges in another map's entries. The first test traces which key is evicted as new keys arrive.
 * It also checks that the eviction callback fires only for an entry whose path has a file on disk,
 * after that file is deleted. The second checks that merging adds the other map's keys and that
 * its status wins for a key both maps hold.
 */
package com.ixrerio.hassouneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void overItsSize_dropsTheLeastRecentlyUsed_reportingOnlyFilesOnDisk() throws Exception {
        List<String> reported = new ArrayList<>();
        // Room for two entries; the callback records "key success" strings so both order and
        // outcome can be compared.
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, success) -> reported.add(key + " " + success));
        File file = folder.newFile("a.mp3");
        // Path "a" points to a real file that the folder created, while "b" names a file that is
        // never written.
        cache.setFilePath("a", file.getPath());
        cache.setFilePath("b", new File(folder.getRoot(), "b.mp3").getPath());
        // This lookup is what leaves "b" as the least recently used, so the third key evicts "b"
        // rather than "a".
        cache.isDownloaded("a");

        // Evicting "b" reports nothing because no file existed at its path.
        cache.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse(cache.contains("b"));
        assertTrue(reported.isEmpty());

        // Holding "a" and "c", the map drops "a", now the oldest. Its file is deleted and "a true"
        // is reported.
        cache.setStatus("d", CacheItem.Status.QUEUED);
        assertFalse(cache.contains("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), reported);
    }

    @Test
    public void merge_takesInTheOtherEntries_whichWinOverItsOwn() {
        // With a size of 10 nothing is evicted here, so no callback is passed.
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("both", CacheItem.Status.READY);
        loaded.setStatus("loaded", CacheItem.Status.READY);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus("both", CacheItem.Status.DOWNLOADING);
        current.setStatus("current", CacheItem.Status.QUEUED);

        // "both" takes current's DOWNLOADING over loaded's READY, and keys from either side
        // remain.
        loaded.merge(current);

        assertEquals(CacheItem.Status.DOWNLOADING, loaded.getItem("both").status);
        assertTrue(loaded.contains("loaded"));
        assertTrue(loaded.contains("current"));
    }
}
