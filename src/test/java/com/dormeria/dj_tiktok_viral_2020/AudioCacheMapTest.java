/*
 * Unit tests of AudioCacheMap under Robolectric: least-recently-used eviction with its delete
 * listener, merging of two maps, and choice of fresh file names. Most tests use map, of capacity
 * two, whose listener records each eviction callback as the URI joined with the boolean it passes.
 */
package com.dormeria.dj_tiktok_viral_2020;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + ok));

    /**
     * Creates an empty file in map's directory, whichever map is given, and marks uri in into as
     * downloaded with that path.
     */
    private File downloaded(AudioCacheMap into, String uri) throws Exception {
        File file = new File(map.getDirectory(), uri);
        file.createNewFile();
        into.setPath(uri, file.getPath());
        into.setFlag(uri, true);
        return file;
    }

    @Test
    public void evictsTheLeastRecentlyUsedAndDeletesOnlyDownloadedFiles() throws Exception {
        File a = downloaded(map, "a");
        File b = downloaded(map, "b");
        // Reading a marks it used, so b becomes the eldest and is evicted when c makes a third
        // entry.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(map.hasItem("a") && a.exists());
        assertFalse(map.hasItem("b") || b.exists());
        // d evicts a (callback atrue, file removed) and e evicts c, which was only queued, so c
        // adds nothing to deleted.
        map.setStatus("d", CacheItem.Status.QUEUED);
        map.setStatus("e", CacheItem.Status.QUEUED);
        assertFalse(a.exists());
        assertEquals(List.of("btrue", "atrue"), deleted);
    }

    @Test
    public void mergeAddsMissingEntriesAndTheDownloadedOneWins() throws Exception {
        AudioCacheMap other = new AudioCacheMap(9, null);
        map.setStatus("x", CacheItem.Status.ERROR);
        downloaded(other, "x");
        downloaded(map, "y");
        other.setPath("y", "elsewhere");
        AudioCacheMap big = new AudioCacheMap(9, null);
        // Merging map first, then other: for x the downloaded entry from other replaces the ERROR
        // one, and for y the downloaded entry from map keeps its path over other's undownloaded
        // elsewhere.
        big.mergeFrom(map);
        big.mergeFrom(other);
        assertTrue(big.isCached("x"));
        assertEquals(map.getPath("y"), big.getPath("y"));
    }

    @Test
    public void newPathSkipsNamesTakenByFilesOrEntries() throws Exception {
        new File(map.getDirectory(), "song.mp3").createNewFile();
        // song.mp3 exists on disk, so the name gets the suffix -1; once an entry takes song-1.mp3,
        // song.mp3 from another URL goes to song-2.mp3.
        String first = map.newPath("http://host/dir/song.mp3");
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(), first);
        map.setPath("u", first);
        assertTrue(map.newPath("http://host/other/song.mp3").endsWith("/song-2.mp3"));
    }
}
