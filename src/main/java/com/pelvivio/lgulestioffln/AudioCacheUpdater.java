package com.pelvivio.lgulestioffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item is given its
 * path, pinned and marked DOWNLOADED, and the file is written. The SAVED, CANCELLED or ERROR
 * broadcast carries every extra the updater was started with.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.pelvivio.lgulestioffln.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_PREFIX = "com.pelvivio.lgulestioffln.AudioCacheUpdater.broadcast.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheService.createHelperNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // The cache file to update, which may differ from the current one.
        final String filename = intent.getStringExtra("com.pelvivio.lgulestioffln.extra.AUDIO_CACHE_FILENAME");
        // This extra holds the item's uri.
        final String uri = intent.getStringExtra("com.pelvivio.lgulestioffln.extra.KEY");
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            try {
                // The registered map of that file if there is one, else the file itself.
                AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
                if (audioCacheMap == null) {
                    try {
                        audioCacheMap = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // With no file yet, start from an empty map; the write below creates the
                        // file.
                        audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Creating the item here may evict an unpinned item of this map and delete its
                // file.
                audioCacheMap.setPath(uri, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                // Pinned, so later puts never evict it.
                audioCacheMap.setPinned(uri, true);
                // A map read from the file has no status listener, so nobody is told. A registered
                // map's listener runs on this worker thread.
                audioCacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, audioCacheMap);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is echoed, so a receiver can match the reply to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
