package com.pelvivio.lgulestioffln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads a cache file from the app's files folder into a new AudioCacheMap, on its worker thread,
 * registers it with AudioCacheService under the file's name and broadcasts LOADED; or
 * FILE_NOT_FOUND, ERROR or CANCELLED. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_PREFIX = "com.pelvivio.lgulestioffln.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "com.pelvivio.lgulestioffln.extra.MERGE_AND_DELETE";

    /**
     * Set once the service is being destroyed; an intent handled after that is answered CANCELLED
     * without reading the file.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Defaults to false, so a plain load never checks the not-found record in the preferences.
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A file to merge that is known not to exist isn't looked for again.
        if (mergeAndDelete && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
            result = "FILE_NOT_FOUND";
        } else if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                // The registered map is a new one with the default size and no delete listener.
                AudioCacheService.registerCache(filename, read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                // A missing file is reported apart from other failures, so a receiver can tell
                // "nothing saved yet" from a broken file.
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action is the prefix plus the result, e.g. the prefix followed by LOADED; receivers
        // filter on that action with the default category.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * Read the cache file in the app's files folder into a new map.
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // With no delete listener, items evicted while reading still have their files deleted, and
        // nobody is told.
        AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        InputStream in = context.openFileInput(filename);
        try {
            // The \A delimiter makes next() return the whole stream as one token; an empty file
            // yields "", which readJson rejects with a JSONException.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            audioCacheMap.readJson(scanner.hasNext() ? scanner.next() : "");
        } finally {
            in.close();
        }
        return audioCacheMap;
    }
}
