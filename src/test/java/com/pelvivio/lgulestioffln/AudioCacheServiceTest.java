/*
 * Tests the audio cache service's item API, how it saves, loads and switches cache files, and the
 * cache map's merge and size limit. The service tests bind the service and change items directly
 * through the bound object. They then run the loader and saver helpers the service starts, and
 * check the broadcasts and the current cache afterwards. Several tests depend on step order: what
 * is set while a load is pending, and whether a load waits for a running save. The last two tests
 * use AudioCacheMap alone, with no service.
 */
package com.pelvivio.lgulestioffln;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelvivio.lgulestioffln.AudioCacheService.*;
import static com.pelvivio.lgulestioffln.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceTestSupport {

    /**
     * Two URIs with different extensions; B carries a query string, which must not end up in the
     * generated path's extension.
     */
    static final String A = "http://audio.test/tracks/a.mp3";
    static final String B = "http://audio.test/tracks/b.ogg?session=1";

    /**
     * Builds a map with one item that has a file path. The 8 bounds the item count, as the
     * full-cache test shows with 2, and the null leaves no listener for dropped files.
     */
    static AudioCacheMap mapWith(String uri, String path) {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(uri, path);
        return map;
    }

    @Test
    public void boundClientQueriesAndSetsItems() {
        bindCacheService();
        listen(BROADCAST_STATUS_CHANGE);
        final List<String> told = new ArrayList<String>();
        // The listener records every status change it is told of; progress and pin changes are
        // expected not to reach it.
        service.setCacheStatusListener((uri, status) -> told.add(uri + " " + status));
        service.setItemStateWithProgress(A, 40, DOWNLOADING);
        service.setItemProgress(B, 10);
        service.setItemStatus(B, QUEUED);
        service.setPinned(A, true);
        idle();

        assertTrue(service.hasItem(A) && service.hasItem(B));
        CacheItem a = service.getCacheItem(A);
        assertEquals(DOWNLOADING, a.status);
        assertEquals(40, a.progress);
        assertTrue(a.pinned);
        assertFalse(service.isItemCached(A));
        assertEquals("", service.getCachedFilePath(A));
        // A generated path is the cache directory plus the item's key and the extension taken from
        // its URI, which is .mp3 for A.
        assertEquals(service.cache.generatePath(A), new File(service.getCacheDirectory(), service.getCacheKey(A) + ".mp3").getPath());
        assertTrue(service.cache.generatePath(B).endsWith(service.getCacheKey(B) + ".ogg"));
        assertNotEquals(service.getCacheKey(A), service.getCacheKey(B));
        // A URI with no item has an empty key.
        assertEquals("", service.getCacheKey("http://audio.test/unknown.mp3"));
        assertEquals(Arrays.asList(A + " DOWNLOADING", B + " QUEUED"), told);
        // Index 1 is the second status broadcast, the one for B, since A's came first.
        assertEquals("QUEUED", broadcasts.get(1).getStringExtra(EXTRA_STATUS));
        assertEquals(B, broadcasts.get(1).getStringExtra(BROADCAST_EXTRA_FILE));
    }

    @Test
    public void savesTheCacheToAFileOnlyIfChangedWhenAsked() throws Exception {
        bindCacheService();
        listen(BROADCAST_SAVED);
        service.setItemStatus(A, QUEUED);
        service.setItemStatus(B, QUEUED);
        startCacheService(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.json"));
        runStartedServices();
        assertEquals("saved.json", received(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        AudioCacheMap saved = AudioCacheLoader.read(app, "saved.json");
        assertTrue(saved.contains(A) && saved.contains(B));

        Intent onlyIfChanged = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.json").putExtra(EXTRA_ONLY_IF_CHANGED, true);
        startCacheService(onlyIfChanged);
        // Nothing changed since the save, so an only-if-changed request starts no saver.
        assertNull(nextStartedService());
        // The short pause puts the next change at a later clock time than the save, so the service
        // sees it as newer.
        Thread.sleep(2);
        service.setItemStatus(A, DOWNLOADING);
        startCacheService(onlyIfChanged);
        // Now the request does start the saver helper.
        assertEquals(AudioCacheSaver.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadsTheCurrentCacheFileAndReportsAMissingOne() throws Exception {
        bindCacheService();
        listen(BROADCAST_LOADED, BROADCAST_ERROR);
        service.switchCache("load.json", false);
        runStartedServices();
        // load.json does not exist yet, so switching to it ends in an error and no LOADED
        // broadcast.
        assertNotNull(received(BROADCAST_ERROR));
        assertNull(received(BROADCAST_LOADED));

        AudioCacheMap map = mapWith(A, "/audio/a.mp3");
        map.setStatus(B, QUEUED);
        AudioCacheSaver.write(app, "load.json", map);
        // Loading again after writing the file fills the current cache with its path and status.
        startCacheService(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "load.json"));
        runStartedServices();
        assertEquals("load.json", received(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals("/audio/a.mp3", service.getCachedFilePath(A));
        assertEquals(QUEUED, service.getCacheItem(B).status);

        AudioCacheSaver.write(app, "other.json", mapWith(B, "/audio/other.ogg"));
        Intent other = new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "other.json");
        startCacheService(other);
        runStartedServices();
        assertEquals("other.json", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA_FILENAME));
        // Loading other.json reports success but leaves load.json's map as the current cache.
        assertSame(AudioCacheService.getCache("load.json"), service.cache);
        startCacheService(other);
        // A repeated load of the same file still starts a loader.
        assertNotNull(nextStartedService());
    }

    @Test
    public void switchesToARegisteredCacheMergingTheOldOne() {
        bindCacheService();
        AudioCacheService.registerCache("registered.json", mapWith(B, "/audio/b.ogg"));
        service.setItemStatus(A, QUEUED);
        // A registered cache needs no file: the switch happens at once and starts no helper, and
        // with merging on it keeps A from the old cache.
        service.switchCache("registered.json", true);
        assertTrue(service.hasItem(A));
        assertEquals("/audio/b.ogg", service.getCachedFilePath(B));
        assertNull(nextStartedService());
    }

    @Test
    public void switchesToAFileAndMergesWhatWasSetWhileItLoaded() throws Exception {
        AudioCacheSaver.write(app, "switch.json", mapWith(B, "/audio/b.ogg"));
        bindCacheService();
        service.setItemStatus(A, QUEUED);
        service.switchCache("switch.json", false);
        // Without merging, the switch replaces the cache at once, so A is gone; the file itself is
        // read by the helper started here.
        assertFalse(service.hasItem(A));
        // A is set again while the load is pending, and the loaded cache must keep it, with its
        // later status, alongside B from the file.
        service.setItemStatus(A, DOWNLOADING);
        runStartedServices();
        assertSame(AudioCacheService.getCache("switch.json"), service.cache);
        assertEquals(DOWNLOADING, service.getCacheItem(A).status);
        assertEquals("/audio/b.ogg", service.getCachedFilePath(B));
    }

    @Test
    public void mergesAnOldCacheFileDeletesItAndDoesNotLookForItAgain() throws Exception {
        AudioCacheSaver.write(app, "old.json", mapWith(B, "/audio/b.ogg"));
        bindCacheService();
        listen(BROADCAST_LOADED, AudioCacheLoader.BROADCAST_PREFIX + "FILE_NOT_FOUND");
        service.setItemStatus(A, DOWNLOADING);
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "old.json")
                .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
        app.startService(merge);
        runStartedServices();
        assertNotNull(received(BROADCAST_LOADED));
        assertEquals(DOWNLOADING, service.getCacheItem(A).status);
        assertEquals("/audio/b.ogg", service.getCachedFilePath(B));
        // The file's deletion is only seen after polling, and its map is never registered.
        waitFor(() -> !app.getFileStreamPath("old.json").exists());
        assertNull(AudioCacheService.getCache("old.json"));

        AudioCacheSaver.write(app, "old.json", mapWith(B, "/audio/b.ogg"));
        // Even with the file written again, a second merge of old.json reports FILE_NOT_FOUND
        // instead of reading it.
        app.startService(merge);
        runStartedServices();
        assertNotNull(received(AudioCacheLoader.BROADCAST_PREFIX + "FILE_NOT_FOUND"));
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForIt() throws Exception {
        AudioCacheSaver.write(app, "queued.json", mapWith(B, "/audio/b.ogg"));
        bindCacheService();
        listen(BROADCAST_LOADED, BROADCAST_SAVED);
        service.setItemStatus(A, QUEUED);
        service.saveCache("saving.json");
        // The save's helper is taken but not run, so the save is still pending when the switch is
        // asked for.
        Intent save = nextStartedService();
        service.switchCache("queued.json", false);
        // The switch starts no loader while the save is pending. Running the save releases it, and
        // the next run loads queued.json.
        assertNull(nextStartedService());
        runStartedService(save);
        assertNotNull(received(BROADCAST_SAVED));
        runStartedServices();
        assertNotNull(received(BROADCAST_LOADED));
        assertEquals("/audio/b.ogg", service.getCachedFilePath(B));
    }

    @Test
    public void mergeKeepsAnItemThatHasAFile() {
        AudioCacheMap map = mapWith(A, "/audio/a.mp3");
        AudioCacheMap other = mapWith(B, "/audio/b.ogg");
        other.setStatus(A, QUEUED);
        map.setStatus(B, QUEUED);
        // A keeps its own path and READY status rather than the other map's QUEUED, while B takes
        // the other map's path over its own QUEUED entry.
        map.merge(other);
        assertEquals("/audio/a.mp3", map.getFilePath(A));
        assertEquals(READY, map.getItem(A).status);
        assertEquals("/audio/b.ogg", map.getFilePath(B));
    }

    @Test
    public void aFullCacheDropsTheLeastRecentlyUsedUnpinnedItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        // Room for two items; the listener records each dropped item's URI, its file and the third
        // argument.
        AudioCacheMap map = new AudioCacheMap(2, (uri, filename, done) -> deleted.add(uri + " " + filename + " " + done));
        File fileA = File.createTempFile("audio-a", ".mp3");
        File fileB = File.createTempFile("audio-b", ".ogg");
        map.setPath(A, fileA.getPath());
        map.setPinned(A, true);
        map.setPath(B, fileB.getPath());
        // A third item overflows the map. Pinned A stays, so B, the least recently used unpinned
        // item, is dropped, its file is deleted and the listener is called once with true.
        map.setStatus("http://audio.test/tracks/c.mp3", QUEUED);
        assertEquals(Arrays.asList(B + " " + fileB.getPath() + " true"), deleted);
        assertFalse(fileB.exists());
        assertTrue(map.contains(A) && !map.contains(B));
        fileA.delete();
    }
}
