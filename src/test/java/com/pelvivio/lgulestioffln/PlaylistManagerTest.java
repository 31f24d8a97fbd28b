/*
 * Tests the playlist manager intent service: loading, expanding and saving the current playlist,
 * the status kept in its shared preferences, and cancelling. Each test starts from a two-track
 * playlist saved as walks.json with no current playlist. It hands one intent to a freshly built
 * service and idles the main looper so the service's local broadcasts are recorded. Results are
 * checked through broadcast extras, the stored status and the current playlist.
 */
package com.pelvivio.lgulestioffln;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static com.pelvivio.lgulestioffln.PlaylistManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends ServiceTestSupport {

    /**
     * A platform string array used for every expansion array, so that their lengths line up.
     */
    static final int TYPES = android.R.array.emailAddressTypes;
    Playlist playlist;

    @Before
    public void setUp() throws Exception {
        listen(BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
        Playlist.Expander expander = new Playlist.Expander("walks", "audio/walks");
        expander.title = "Walks";
        playlist = expander.setTracks(new String[] {"one.mp3", "two.mp3"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"audio", "audio"}).create();
        new Playlist.Loader(playlist).save(app, "walks.json");
        // The current playlist outlives any one service instance, so clearing it keeps the tests
        // apart.
        setCurrentPlaylist(null);
    }

    IntentServiceController<PlaylistManager> handle(Intent intent) {
        IntentServiceController<PlaylistManager> manager =
                Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
        idle();
        return manager;
    }

    Intent request(String action, String filename) {
        return new Intent(action, null, app, PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    Intent expand(int titlesResId) {
        // Expands into expanded.json and saves it; files, descriptions and track types all come
        // from TYPES, and only the titles' array varies.
        return request(ACTION_EXPAND, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILES_RES_ID, TYPES)
                .putExtra(EXTRA_TITLES_RES_ID, titlesResId).putExtra(EXTRA_DESCRIPTIONS_RES_ID, TYPES).putExtra(EXTRA_TRACK_TYPES_RES_ID, TYPES);
    }

    String status(String action) {
        return received(action).getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void loadsAPlaylistFileAndReportsAMissingOrUnnamedOne() {
        handle(createLoadIntent(app, "walks.json"));
        assertEquals("walks", received(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Walks", loaded.title);
        assertEquals("two.mp3", loaded.tracks.get(1).file);
        assertEquals("Second", loaded.tracks.get(1).description);
        // The loaded playlist is also handed to AudioService, and the stored status becomes FRESH.
        assertSame(loaded, AudioService.playlist);
        assertEquals(Status.FRESH, readStatus(app));

        handle(createLoadIntent(app, "none.json"));
        // A missing file is reported through NOT_LOADED with NOT_FOUND, while an empty filename is
        // reported as an error with ERROR_LOADING.
        assertEquals("NOT_FOUND", status(BROADCAST_PLAYLIST_NOT_LOADED));
        handle(createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", status(BROADCAST_ERROR));
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
        handle(createLoadIntent(app, "walks.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L));
        assertNotNull(received(BROADCAST_PLAYLIST_LOADED));
        // After the pause, the file written in setUp is older than the 1 ms maximum age, so the
        // load is refused as STALE.
        Thread.sleep(5);
        handle(createLoadIntent(app, "walks.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", status(BROADCAST_PLAYLIST_NOT_LOADED));
        assertEquals(Status.STALE, readStatus(app));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        setCurrentPlaylist(playlist);
        handle(expand(TYPES));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("walks", received(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("expanded.json", received(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        // The expanded playlist has four tracks, and track index 3 takes its title from index 3 of
        // the titles array; reloading the saved file gives the same count.
        assertEquals(4, expanded.tracks.size());
        assertEquals(app.getResources().getStringArray(TYPES)[3], expanded.tracks.get(3).title);
        assertEquals("Walks", expanded.title);
        assertSame(expanded, AudioService.playlist);
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, "expanded.json");
        assertEquals(4, new Playlist(loader, app).tracks.size());
    }

    @Test
    public void arraysThatDoNotLineUpOrNoCurrentPlaylistFailToExpand() {
        setCurrentPlaylist(playlist);
        // Titles taken from a different array than the other three make the expansion fail, and
        // the current playlist stays as it was.
        handle(expand(android.R.array.phoneTypes));
        assertEquals("ERROR_EXPANDING", status(BROADCAST_ERROR));
        assertSame(playlist, getCurrentPlaylist());
        // Clearing the record lets received find the second error rather than the first.
        broadcasts.clear();
        setCurrentPlaylist(null);
        handle(expand(TYPES));
        // With no current playlist the expansion fails too, and nothing is saved after it.
        assertEquals("ERROR_EXPANDING", status(BROADCAST_ERROR));
        assertNull(received(BROADCAST_PLAYLIST_SAVED));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        handle(request(ACTION_SAVE, "saved.json"));
        // There is nothing to save without a current playlist.
        assertEquals("ERROR_SAVING", status(BROADCAST_ERROR));
        setCurrentPlaylist(playlist);
        handle(request(ACTION_SAVE, ""));
        // An empty filename produces no SAVED broadcast.
        assertNull(received(BROADCAST_PLAYLIST_SAVED));
        handle(request(ACTION_SAVE, "saved.json"));
        assertEquals("saved.json", received(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(Status.SAVED, readStatus(app));
        assertTrue(app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void cancelReachesARunningLoadWhileOthersReadTheStatus() throws Exception {
        File pipe = app.getFileStreamPath("slow.json");
        // A named pipe blocks the load's read until the test writes to it, which keeps the load
        // running while the status is read and cancel is sent. The test needs a system with
        // mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        IntentServiceController<PlaylistManager> manager =
                Robolectric.buildIntentService(PlaylistManager.class).create();
        // The load runs on its own thread, calling onHandleIntent directly, because the test
        // thread must stay free.
        Thread worker = new Thread(() -> manager.get().onHandleIntent(createLoadIntent(app, "slow.json")));
        worker.start();
        ContextWrapper other = new ContextWrapper(app);
        // A separate context reads the shared status, which shows a load in progress and no save
        // or expansion.
        waitFor(() -> isBusyLoading(other));
        assertFalse(isBusySaving(other) || isExpanding(other));
        // The cancel arrives through onStartCommand while onHandleIntent is still blocked.
        manager.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // Writing the playlist's bytes lets the read finish. The load then sees the cancel,
            // reports CANCELLED_LOADING and sets no current playlist.
            out.write(Files.readAllBytes(app.getFileStreamPath("walks.json").toPath()));
        }
        worker.join(5000);
        idle();
        assertEquals("CANCELLED_LOADING", status(BROADCAST_ERROR));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelReachesAnExpansion() {
        setCurrentPlaylist(playlist);
        PlaylistManager manager =
                Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // Cancel is sent before the expansion starts, and the expansion still reports
        // CANCELLED_EXPANDING and leaves the playlist unchanged.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(expand(TYPES));
        idle();
        assertEquals("CANCELLED_EXPANDING", status(BROADCAST_ERROR));
        assertSame(playlist, getCurrentPlaylist());
    }
}
