/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a Status both in a volatile
 * field and in private shared preferences, so other components can ask through readStatus and the
 * isBusy helpers whether work is under way. Cancellation arrives through onStartCommand on the
 * main thread and marks the running Loader or Expander as cancelled. onHandleIntent then checks
 * for that after the work returns. The static currentPlaylist is shared across service instances;
 * it is set when a load or expand succeeds, and expand and save read it.
 */
package com.pelvivio.lgulestioffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Action, broadcast and preference names are all built from this prefix.
     */
    private static final String PACKAGE_PREFIX = "com.pelvivio.lgulestioffln.Audioplayer_1580710490_82cef9303d.";

    public static final String ACTION_PREFIX =  PACKAGE_PREFIX + "PlaylistManager.";
    public static final String ACTION_LOAD =    ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =    ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_PREFIX =                ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR =                    BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =          BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =           BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * The substring strips PACKAGE_PREFIX off ACTION_PREFIX, leaving "PlaylistManager.", so extras
     * are named "com.pelvivio.lgulestioffln.PlaylistManager.extra.…" rather than using the longer
     * prefix.
     */
    protected static final String EXTRA_PREFIX =                        "com.pelvivio.lgulestioffln." + ACTION_PREFIX.substring(PACKAGE_PREFIX.length());
    public static final String EXTRA_FILENAME =                         EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =                      EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =                     EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =                    EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =              EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =               EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =             EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =                EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =                           EXTRA_PREFIX + "extra.STATUS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    private static final String PREFERENCES = PACKAGE_PREFIX + "PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true on the main thread in onStartCommand and read on the worker thread, hence
     * volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is visible to getCurrentPlaylist
     * callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel whatever the worker thread is
     * currently running.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    private volatile Status status = Status.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so it also reaches work that is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents are still passed on and queued, but onHandleIntent has no branch for
        // them, so they do nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(Status.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no max-age extra, a stored playlist older than one day counts as stale.
            final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename != null && ! "".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                // Cancellation is checked after loading returns and overrides success. By then
                // loadPlaylist may already have set FRESH and notified AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(Status.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // This call also makes the loaded playlist the shared currentPlaylist.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if the loader ended in another state without
                    // throwing.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                setStatus(Status.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(Status.EXPANDING);
            Playlist tmpPlaylist = currentPlaylist;
            if (tmpPlaylist != null) {
                // Kept so error broadcasts can name the playlist that expansion started from.
                String oldPlaylistId = tmpPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(Status.CANCELLED_EXPANDING);
                    broadcastError(null, tmpPlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the arrays are read, so a cancel arriving
                        // during expansion can reach it.
                        expander = new Playlist.Expander(tmpPlaylist.id, tmpPlaylist.folder);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = tmpPlaylist.title;
                        expander.description = tmpPlaylist.description;
                        expander.subtitle = tmpPlaylist.subtitle;
                        expander.thumbnail = tmpPlaylist.thumbnail;
                        playlist = expander.setTracks(files, titles, descriptions, trackTypes)
                                            .create();
                    }
                }
                // A cancelled expander takes precedence over any playlist that create() returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(Status.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (playlist != null) {
                    setStatus(Status.EXPANDED);
                    // AudioService is told before the broadcast, and the broadcast also replaces
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(Status.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                setStatus(Status.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(Status.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save Loader, so it is deliberately not cancelled here.
        if (status != Status.SAVING && loader != null && (loader.state == Playlist.Loader.State.PENDING || loader.state == Playlist.Loader.State.RUNNING)) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        try {
            long currentMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state == Playlist.Loader.State.LOADED) {
                // Age is measured from the time read before load started. Example: max age
                // 86,400,000 and a timestamp two hours old gives 7,200,000, which is within the
                // limit, so the result is FRESH. A timestamp in the future gives a negative age
                // and is STALE unless max age is 0 or less.
                long playlistAge = currentMillis - loader.timestamp;
                if (maxAgeMillisec <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisec)) {
                    playlist = new Playlist(loader, this);
                    setStatus(Status.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(Status.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(Status.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(Status.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(Status.SAVING);
            // Replaces any earlier load Loader, so later cancel and onDestroy checks see the save
            // Loader.
            loader = new Playlist.Loader(playlist);
            try {
                loader.save(this, filename);
                setStatus(Status.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while saving.
        setStatus(Status.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the cause of the failure apart by this status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(Status status) {
        this.status = status;
        putStatus(PREFERENCE_STATUS, status);
    }

    private void putStatus(String statusKey, Status status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static Status readStatus(ContextWrapper context) {
        Status status = Status.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            status = Status.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, status.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        Status status = readStatus(context);
        return status == Status.EXPANDING;
    }

    /**
     * Expansion counts as loading, since it produces a new current playlist.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        Status status = readStatus(context);
        return (status == Status.LOADING || status == Status.EXPANDING);
    }

    /**
     * Expansion counts as saving as well, because it can save the result afterwards.
     */
    static boolean isBusySaving(ContextWrapper context) {
        Status status = readStatus(context);
        return (status == Status.SAVING || status == Status.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
