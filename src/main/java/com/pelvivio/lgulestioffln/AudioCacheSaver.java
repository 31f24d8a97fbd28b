package com.pelvivio.lgulestioffln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file in the app's files folder, on
 * its worker thread, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_PREFIX = "com.pelvivio.lgulestioffln.AudioCacheSaver.broadcast.";

    /**
     * Set in onDestroy; an intent handled after that is answered CANCELLED.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_saver_notification, AudioCacheService.createHelperNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // If no map is registered under the file name, nothing is written and ERROR is broadcast.
        final AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
        // ERROR stands both for a missing map and for a failed write.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (audioCacheMap != null) {
            try {
                write(this, filename, audioCacheMap);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * Write the map as a JSON document to the file in the app's files folder.
     */
    static void write(Context context, String filename, AudioCacheMap audioCacheMap) throws IOException, JSONException {
        // The JSON is built before the file is opened. A JSONException therefore leaves the
        // existing file as it was.
        final byte[] json = audioCacheMap.toJson().getBytes("UTF-8");
        // MODE_PRIVATE replaces the file's contents.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json);
        } finally {
            out.close();
        }
    }
}
