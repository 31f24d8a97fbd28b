package com.pelvivio.lgulestioffln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing audio cache maps.
 * Several cache files can be kept, each registered under its file name as an AudioCacheMap.
 * Downloads go into the current cache; cache files are saved and loaded by helper services.
 * Clients interact with the AudioCacheService by binding with it and calling public methods.
 */
public class AudioCacheService extends Service implements AudioCacheControl  {

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.pelvivio.lgulestioffln.extra.AUDIO_CACHE_FILENAME");
            // A broadcast is local when the downloader was started with this service's
            // currentFilename; downloads started while another cache file was current compare
            // unequal and fall back to cache.contains or the updater path.
            boolean localCache = (cacheFileName != null) && cacheFileName.equals(currentFilename);

            if ("com.pelvivio.lgulestioffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                // The DOWNLOADING broadcast also adds the uri to pendingDownloads, so a download
                // restarted by the downloader itself is still matched by a later completion.
                if ((fromURI != null) && (fromURI.length() > 0) && (localCache || cache.contains(fromURI))) {
                    String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            }

            if ("com.pelvivio.lgulestioffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (localCache || cache.contains(fromURI)) {
                        String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                        // Downloaded items are pinned before their status is set, so the status
                        // listener sees the item already pinned.
                        cache.setPinned(fromURI, true);
                        cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // This is read before the uri is removed from pendingDownloads below,
                        // because removing it first would make isPendingDownload return false and
                        // skip the decrement.
                        boolean localPendingDownload = localCache || isPendingDownload(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            // pendingDownloads is set back to null when it empties, so every
                            // reader must check for null, as isPendingDownload does.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);

                        if (localPendingDownload) {
                            // Only downloads started by this cache or recorded as pending here are
                            // counted off, so DOWNLOADED broadcasts for unrelated uris cannot
                            // drive the counter down.
                            activeDownloads--;
                            // The count is clamped at zero so extra completions cannot leave it
                            // negative; reaching zero is the point where the cache is saved and
                            // the foreground notification is removed.
                            if (activeDownloads<=0) {
                                activeDownloads=0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // When the cache file named in the broadcast is not the current one,
                    // AudioCacheUpdater is asked to record the download in that file; its SAVED,
                    // CANCELLED or ERROR broadcast then settles the pending count in
                    // AudioCacheUpdaterReceiver.
                    if (!localCache) {
                        // The download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                        // All three of cache file name, uri and target path must be non-empty,
                        // because the updater needs each of them to locate and write the entry.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.pelvivio.lgulestioffln.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras are copied first so autoplay settings reach
                            // the updater; the puts that follow override the file name, key
                            // and path extras.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.pelvivio.lgulestioffln.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.pelvivio.lgulestioffln.extra.KEY", fromURI);
                            updateIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.pelvivio.lgulestioffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0) && (localCache || cache.contains(fromURI))) {
                    long progress = intent.getLongExtra("com.pelvivio.lgulestioffln.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.pelvivio.lgulestioffln.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    String filename = "";
                    // The file name shown in the notification is the part after the last '/', or
                    // after the last '\\' if there is no '/'; for example "a/b/c.mp3" shows
                    // "c.mp3", and a path with neither separator is shown whole.
                    if (toPath != null) {
                        filename = toPath;
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = toPath.substring(index + 1);
                        }
                    }
                    // Byte counts are cast to int for setProgress, so sizes above
                    // Integer.MAX_VALUE bytes wrap around.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.pelvivio.lgulestioffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0) && (localCache || cache.contains(fromURI))) {
                    cache.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
                    // CANCELLED updates the status for any matching uri but only counts off a
                    // download that is local or pending here.
                    boolean localPendingDownload = localCache || isPendingDownload(fromURI);
                    if (localPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.pelvivio.lgulestioffln.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0) && (localCache || cache.contains(fromURI))) {
                    cache.setStatus(fromURI, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is passed through as the file extra
                    // of the error broadcast; otherwise the empty-file variant is sent.
                    if (error != null && error.length() > 0) {
                        broadcastError(error);
                    } else {
                        broadcastError();
                    }
                    boolean localPendingDownload = localCache || isPendingDownload(fromURI);
                    if (localPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvivio.lgulestioffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean deleteFile = false;
                    // MERGE_AND_DELETE loads a different cache file only so its entries can be
                    // combined with the current cache; the file is deleted afterwards and marked
                    // not found.
                    if (intent.getBooleanExtra("com.pelvivio.lgulestioffln.extra.MERGE_AND_DELETE", false)) {
                        // The loaded file is merged into the current cache and then deleted.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap audioCacheMap = getCache(filename);
                            if (audioCacheMap != null) {
                                audioCacheMap.deleteListener = deleteListener;
                                audioCacheMap.statusListener = cacheStatusListener;

                                // Merge the current cache into the loaded one
                                if ((audioCacheMap != cache) && (cache != null)) {
                                    // The current cache is merged into the loaded map, and the
                                    // loaded map then becomes the current cache, still
                                    // registered under currentFilename and not under the
                                    // loaded file's name.
                                    audioCacheMap.merge(cache);
                                }

                                cache = audioCacheMap;

                                // This replaces the registration of currentFilename with the
                                // merged map so that getCache returns the merged entries.
                                registerCache(currentFilename, cache);

                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        /**
                                         * Called when the file is deleted.
                                         * @param result true if successful, false if failed
                                         */
                                        @Override
                                        public void onResult(boolean result) {
                                            // ignore
                                        }
                                    }).execute(path);
                                }

                                // The merged file is recorded as not found and dropped from
                                // cacheMaps, so it is not looked up or merged again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // deleteFile is only set when a registered map for the file was
                                // found, and only then are lastChangeTime updated and LOADED
                                // broadcast below.
                                deleteFile = true;
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // We're switching to the loaded file

                        // First merge the current cache with the loaded cache, and replace the current cache with the loaded cache
                        switchCache(filename, true);

                        // If the file we loaded was switched to and it was the queued file, reset the queued file.
                        if (filename.equals(queuedFilename)) {
                            // The loaded file was queued behind a save; clearing it stops the save
                            // receivers from loading it a second time.
                            queuedFilename = "";
                        }

                        // Mark the cache as changed so the merged data gets saved
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Clearing loadingFilename allows loadCache to start a new load of the
                        // same file later.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file's cache was loaded; it stays registered for a later switch.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    if (deleteFile) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                return;
            }
            if ("com.pelvivio.lgulestioffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancel and error results are only acted on for the file currently loading, so
                // stale broadcasts from earlier loads are dropped.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.pelvivio.lgulestioffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.pelvivio.lgulestioffln.extra.MERGE_AND_DELETE", false)) {
                    // The file to merge doesn't exist, remember that.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.pelvivio.lgulestioffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.pelvivio.lgulestioffln.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored.
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listens for broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvivio.lgulestioffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saver results are only acted on for the file currently saving; results from an
                // older save are ignored.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    // A load requested while a save was in progress is started here once the save
                    // has finished, whether it succeeded, was cancelled or failed.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.pelvivio.lgulestioffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.pelvivio.lgulestioffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listens for broadcasts from AudioCacheUpdater, which records downloads
     * in cache files other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvivio.lgulestioffln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.pelvivio.lgulestioffln.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String saveLocation = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Autoplay is sent above whether or not the uri is pending; only pending uris
                    // count off activeDownloads here.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, saveLocation);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, saveLocation);
                    }
                }
                return;
            }
            if ("com.pelvivio.lgulestioffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.pelvivio.lgulestioffln.extra.KEY");
                // Cancel and error from the updater only matter for uris still pending here,
                // because nothing else needs to be settled.
                if ((uri != null) && (uri.length() > 0) && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.pelvivio.lgulestioffln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.pelvivio.lgulestioffln.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Size passed to each newly created AudioCacheMap.
     */
    static final int CACHE_SIZE = 1024;
    /**
     * Default size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() { return CACHE_SIZE; }
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String savingFilename;
    private String loadingFilename;
    private AudioCacheControl.CacheStatusListener externalStatusListener;
    /**
     * Name of the cache file backing cache; an empty value means no file is current, and saves and
     * loads with an empty name are skipped.
     */
    String currentFilename = "";
    private String queuedFilename = "";
    private Set<String> pendingDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * cacheMaps is static, so registered maps outlive one service instance and are shared with
     * helper services through getCache; it is created on first registration, so readers must check
     * for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Keep track of files that are not in the cache so we don't need to check again and again for one that doesn't exist.
     * @param context for retrieving preferences
     * @param filename of audio cache file that does not exist
     */
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are ignored. The flag is stored under "notfound_" plus the file name
        // in the "AudioCacheService" preferences.
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Listen for changes in cache item status, broadcast them to callback objects.
     * If an external listener is set, it's also called.
     */
    private AudioCacheControl.CacheStatusListener cacheStatusListener = new AudioCacheControl.CacheStatusListener() {
        /**
         * Listen for status changes in the cache item.
         * Raise an internal broadcast notification.
         * Call the external listener.
         * @param uri of the file that changed status
         * @param status new status
         */
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            // Every item status change marks the cache as changed; saveIfChanged compares this
            // time with lastSaveTime.
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChanged(status, uri);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    private void showForegroundNotification(Notification notification) {
        // activeDownloads counts calls to this method; stopForeground is only called once the
        // count falls to zero or below in one of the receivers.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passing a null map removes the registration for that name; a null or empty name does
     * nothing.
     */
    public static void registerCache(String filename, AudioCacheMap audioCacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (audioCacheMap != null) {
                cacheMaps.put(filename, audioCacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Start saving the given cache map to the given file, unless that file is already being saved.
     * @param filename to save the cache to
     * @param audioCacheMap to save
     */
    private void startCacheSave(String filename, AudioCacheMap audioCacheMap) {
        // A second save of a file that is already saving is skipped; savingFilename is cleared by
        // the saver receiver when the save ends.
        if ((filename != null) && (filename.length() > 0) && (audioCacheMap != null) && (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered before the saver is started, so AudioCacheSaver can find it by
            // file name through getCache.
            registerCache(filename, audioCacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Save the cache file, but only if it's changed.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startCacheSave(currentFilename, cache);
        }
    }

    /**
     * Broadcast saved status change.
     * @param filename of cache file that was saved
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // True when a change happened after the last completed save; lastSaveTime is only set on a
        // SAVED broadcast for savingFilename.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Save the current cache to the given file.
     * @param filename to save the cache to
     */
    final void saveCache(String filename) {
        startCacheSave(filename, cache);
    }

    /**
     * Set the listener that is also told of each status change, or null for none.
     * @param listener of the bound client
     */
    public final void setCacheStatusListener(AudioCacheControl.CacheStatusListener listener) {
        externalStatusListener = listener;
    }

    public final void setPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setItemStateWithProgress(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStateWithProgress(uri, progress, status);
        }
    }

    /**
     * Broadcast a status change.
     * @param status new status
     * @param uri of the file that changed status
     */
    void broadcastStatusChanged(CacheItem.CacheStatus status, String uri) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(BROADCAST_EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast loaded status change.
     * @param filename of cache file that was loaded
     */
    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast cancelled status change.
     * @param filename of cache file that was cancelled
     */
    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast download status change.
     * @param uri of the file changing status
     * @param filename of the local file being downloaded
     */
    void broadcastDownloading(String uri, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast download status change.
     * @param uri of the file changing status
     * @param filename of the local file that was downloaded
     */
    void broadcastDownloaded(String uri, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast error status change.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILE, "");
        // The file extra is sent as an empty string, not left out, so receivers reading it get ""
        // instead of null.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast error status change, passing the given text as the file extra.
     * @param file text sent with the error
     */
    private void broadcastError(String file) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast error status change.
     * @param uri of the file the error is about
     * @param errorMessage to be displayed to the user
     */
    void broadcastErrorMessage(String uri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(BROADCAST_EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast deleted status change.
     * @param uri of the file that changed status
     * @param filename of the local file that was deleted
     */
    void broadcastDeleted(String uri, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        /**
         * Broadcast the result of deleting a cached file.
         * @param uri of the deleted item
         * @param filename of the local file
         * @param deleted true if the file was deleted
         */
        @Override
        public void onFileDeleted(String uri, String filename, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filename);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Cache map of the current file. Declared after deleteListener so it gets that listener.
     */
    AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /**
     * Check if the specified file is in the process of being downloaded.
     * @param uri of the file to check
     * @return true if the file is in the process of being downloaded, otherwise false
     */
    final boolean isPendingDownload(String uri) {
        boolean pendingDownload = false;
        if (pendingDownloads != null) {
            if ((uri != null) && pendingDownloads.contains(uri)) {
                pendingDownload = true;
            }
        }
        return pendingDownload;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(mChannel);
        }

        // Initialize
        if ((cache == null) || (cache == AudioCacheMap.emptyCache)) {
            // Create the cache.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Listen for incoming status change, send it out
        cache.statusListener = cacheStatusListener;

        // Listen for events from FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvivio.lgulestioffln.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvivio.lgulestioffln.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelvivio.lgulestioffln.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelvivio.lgulestioffln.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvivio.lgulestioffln.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Listen for cache save events
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvivio.lgulestioffln.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelvivio.lgulestioffln.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelvivio.lgulestioffln.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The in-progress save and load names start empty, so the first save or load of
            // any file is not skipped as a duplicate.
            savingFilename = "";
        }

        // Listen for cache load events
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvivio.lgulestioffln.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelvivio.lgulestioffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelvivio.lgulestioffln.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelvivio.lgulestioffln.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        // Listen for cache updater events
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvivio.lgulestioffln.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelvivio.lgulestioffln.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelvivio.lgulestioffln.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

        @Override
        public void onDestroy() {
            if (downloaderReceiver != null) {
                localBroadcastManager.unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }
            if (saverReceiver != null) {
                localBroadcastManager.unregisterReceiver(saverReceiver);
                saverReceiver = null;
                savingFilename = "";
            }
            if (loaderReceiver != null) {
                localBroadcastManager.unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                loadingFilename = "";
            }
            if (updaterReceiver != null) {
                localBroadcastManager.unregisterReceiver(updaterReceiver);
                updaterReceiver = null;
            }

            // Receivers are unregistered before this save, so its SAVED broadcast is not handled
            // by this instance.
            saveIfChanged();

            if (cache != null) {
                // The listeners are detached because the map stays reachable through the static
                // cacheMaps after the service is gone.
                cache.statusListener = null;
                cache.deleteListener = null;
            }
            cache = null;
            super.onDestroy();
        }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a file name extra, the save and load actions fall back to the current cache
            // file; if that is also empty, saveCache and loadCache do nothing.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set and no change since the last save, the request is ignored.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) && (!hasUnsavedChanges())) {
            } else {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent, which
        // onStartCommand does not handle.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds.
        return true;
    }

    /**
     * Make the cache registered under the given file the current cache.
     * If none is registered, a new cache is created, registered and loaded from the file.
     * @param filename of the cache file to switch to
     * @param merge true to merge the current cache into the one switched to
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = getCache(filename);
        // With no registered map a fresh empty cache becomes current at once and is filled later
        // by the loader; the old cache is not merged into it.
        if (audioCacheMap == null) {
            // Create a new cache, register it and load it
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = cacheStatusListener;

            // Merge the current cache into the one switched to
            if (merge && (cache != null) && (audioCacheMap != cache)) {
                audioCacheMap.merge(cache);
            }

            cache = audioCacheMap;
        }

        // currentFilename is updated in both branches, so later downloads carry the new file name.
        currentFilename = filename;
    }

    /**
     * Check if the cache contains an item for the given uri.
     * @param uri to check for
     * @return true if the item is in the cache, otherwise false
     */
    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    /**
     * Get the item in the cache for the given uri.
     * @param uri to get the item for
     * @return CacheItem for the uri, or an empty CacheItem if there is no cache
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }
    /**
     * Check if the specified item is cached locally.
     * @param uri to check if in the cache or not
     * @return true if in the cache, otherwise false
     */
    public final boolean isItemCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Get the local path to the cached file given a uri.
     * @param uri to get the cached file path for
     * @return path on the local device the file is cached at, or an empty string
     */
    public final String getCachedFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    /**
     * Get the key for the specified item.
     * @param uri of the item
     * @return key for the item from the cache, or an empty string if there is no cache
     */
    public final String getCacheKey(String uri) {
        if (cache != null) {
            return cache.getKey(uri);
        }
        return "";
    }

    /**
     * Enqueue the item for download.
     * @param uri to download
     * @return true if queued or downloaded, or false if not queued
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Download the file from the given uri into the cache directory.
     * @param uri to download
     * @param overwrite true to download even if the file is already cached
     * @param autoplay passed on to the downloader
     * @param autoplayIntent sent once the download finishes, if autoplay is set
     * @return true if queued or already cached, otherwise false
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already in pendingDownloads returns before showForegroundNotification, so a
        // repeated request does not raise activeDownloads; each counted download is later matched
        // by exactly one decrement from a DOWNLOADED, CANCELLED or ERROR broadcast.
        if (isPendingDownload(uri)) {
            // The uri is already queued for download, we don't want to queue it again
            return true;
        }

        // A null or empty uri, or no cache, returns false; a uri already cached with an existing
        // file returns true without downloading.
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if (!overwrite) {
                if (cache.isCached(uri)) {
                    String localFilename = cache.getFilePath(uri);
                    // The cache entry alone is not trusted; the file must still exist on disk, or
                    // the uri is downloaded again.
                    if (new File(localFilename).exists()) {
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);

                        broadcastAlreadyInCache(uri, localFilename);
                        return true;
                    }
                }
            }

            // Without a connection the uri is not queued and false is returned.
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                File directory = new File(cache.getDirectory());
                // The cache directory is created before the downloader writes into it.
                directory.mkdirs();
                // Generate a local path from the URI
                String filename = cache.generatePath(uri);
                cache.setPath(uri, filename);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(BROADCAST_EXTRA_TO_PATH, cache.getFilePath(uri));
                intent.putExtra("com.pelvivio.lgulestioffln.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current cache file name is sent with the request and echoed back in the
                // downloader's broadcasts, so the receiver can decide which cache file the
                // download belongs to.
                intent.putExtra("com.pelvivio.lgulestioffln.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.pelvivio.lgulestioffln.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets overwrite false; the overwrite argument only decides
                // whether the already-cached check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                // text/html responses are listed as unacceptable for the downloader.
                intent.putStringArrayListExtra("com.pelvivio.lgulestioffln.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a download the downloader is asked for is counted.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // The uri is added to pendingDownloads only after the downloader is started; a
                // repeated call for it then returns early at the top.
                addPendingDownload(uri);

                return true;
            }
        }
        return false;
    }

    /**
     * Keep track of files that are downloading but have not been cached.
     * @param uri of the audio file
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Unpin the cached file and delete it in the background.
     * @param uri of the cached item
     * @return true if the item is cached and its deletion was handled, otherwise false
     */
    public final boolean deleteCachedFile(String uri) {
        // Deleting also requires a connection and a cached entry; otherwise false is returned and
        // nothing changes.
        if ((cache != null) && (uri != null) && (uri.length() > 0) && ConnectivityChecker.isConnected() && cache.isCached(uri)) {
            final String filename = cache.getFilePath(uri);
            if (filename != null && filename.length() > 0) {
                if (new File(filename).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        /**
                         * Called when the file is deleted.
                         * @param result true if successful, false if failed
                         */
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The cache field is read again when the delete finishes, so if
                                // the cache was switched meanwhile the update goes to the new
                                // current map.
                                cache.setPinned(uri, false);
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, filename);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    }).execute(filename);
                } else {
                    cache.setPinned(uri, false);

                    // If there is no file, we should not show a message to the user. We're at the goal state.
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            // true is returned even when the file path is empty and nothing was changed.
            return true;
        }
        return false;
    }

    /**
     * Start loading the given cache file, unless it's already being loaded.
     * @param filename of the cache file
     */
    final void loadCache(String filename) {
        // A load of a file that is already loading is skipped; loadingFilename is cleared by the
        // loader receiver when the load ends.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            // A load asked for while a save runs waits for it; the save receivers start it.
            if ((savingFilename != null) && (savingFilename.length() > 0)) {
                queuedFilename = filename;
                return;
            }
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain notification on this service's channel, for the helper services that it starts with
     * startForegroundService.
     * @param context of the helper service
     */
    static Notification createHelperNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is kept and reused, so text and progress set for one notification remain
        // until they are set again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Return the path to the cache directory or an empty string if there is no cache.
     * @return path to cached files
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (cache != null) {
            directory = cache.getDirectory();
        }
        return directory;
    }

    // Service actions
    final static String ACTION_START = "com.pelvivio.lgulestioffln.AudioCache.action.START";
    final static String ACTION_SAVE_CACHE = "com.pelvivio.lgulestioffln.AudioCache.action.SAVE_CACHE";
    final static String ACTION_LOAD_CACHE = "com.pelvivio.lgulestioffln.AudioCache.action.LOAD_CACHE";
    final static String ACTION_SET_ITEM = "com.pelvivio.lgulestioffln.AudioCache.action.SET_ITEM";
    final static String ACTION_DOWNLOAD = "com.pelvivio.lgulestioffln.AudioCache.action.DOWNLOAD";
    final static String ACTION_DELETE = "com.pelvivio.lgulestioffln.AudioCache.action.DELETE";

    // Broadcast actions
    public final static String BROADCAST_STATUS_CHANGE = "com.pelvivio.lgulestioffln.AudioCache.broadcast.STATUS_CHANGE";
    final static String BROADCAST_DOWNLOADING = "com.pelvivio.lgulestioffln.AudioCache.broadcast.DOWNLOADING";
    final static String BROADCAST_DOWNLOADED = "com.pelvivio.lgulestioffln.AudioCache.broadcast.DOWNLOADED";
    final static String BROADCAST_ERROR = "com.pelvivio.lgulestioffln.AudioCache.broadcast.ERROR";
    final static String BROADCAST_SAVED = "com.pelvivio.lgulestioffln.AudioCache.broadcast.SAVED";
    final static String BROADCAST_LOADED = "com.pelvivio.lgulestioffln.AudioCache.broadcast.LOADED";
    final static String BROADCAST_CANCELLED = "com.pelvivio.lgulestioffln.AudioCache.broadcast.CANCELLED";
    final static String BROADCAST_DELETED = "com.pelvivio.lgulestioffln.AudioCache.broadcast.DELETED";
    final static String BROADCAST_ALREADY_IN_CACHE = "com.pelvivio.lgulestioffln.AudioCache.broadcast.ALREADY_IN_CACHE";

    // BROADCAST_STATUS_CHANGE extras
    final static String EXTRA_STATUS = "com.pelvivio.lgulestioffln.extra.STATUS";

    // AudioCacheUpdater extras
    final static String EXTRA_PATH = "com.pelvivio.lgulestioffln.extra.PATH";

    // ACTION_SAVE_CACHE extras
    final static String EXTRA_FILENAME = "com.pelvivio.lgulestioffln.extra.FILENAME";
    final static String EXTRA_ONLY_IF_CHANGED = "com.pelvivio.lgulestioffln.extra.ONLY_IF_CHANGED";

    // ACTION_DOWNLOAD extras
    final static String EXTRA_FROM_URI = "com.pelvivio.lgulestioffln.extra.FROM_URI";
    final static String EXTRA_AUTOPLAY = "com.pelvivio.lgulestioffln.extra.AUTOPLAY";
    final static String EXTRA_AUTOPLAY_INTENT = "com.pelvivio.lgulestioffln.extra.AUTOPLAY_INTENT";
    final static String EXTRA_OVERWRITE = "com.pelvivio.lgulestioffln.extra.OVERWRITE";

    // BROADCAST_ERROR extras
    final static String BROADCAST_EXTRA_ERROR_MESSAGE = "com.pelvivio.lgulestioffln.extra.ERROR_MESSAGE";
    final static String BROADCAST_EXTRA_FILE = "com.pelvivio.lgulestioffln.extra.FILE";

    // BROADCAST_DOWNLOADING extras
    final static String BROADCAST_EXTRA_TO_PATH = "com.pelvivio.lgulestioffln.extra.TO_PATH";

    // Notification channel ID
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
}
