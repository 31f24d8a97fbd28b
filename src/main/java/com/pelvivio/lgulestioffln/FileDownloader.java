/*
 * Downloads the file an intent names on the service's worker thread. It opens the connection,
 * checks the response through refusal, streams the body into a .part file through copy while
 * broadcasting progress, and then moves that file over the target. Every outcome is a local
 * broadcast built by broadcast, which copies the request's source uri, target path and cache
 * filename extras. The stopped flag, set in onDestroy, is what copy checks to end a download
 * early.
 */
package com.pelvivio.lgulestioffln;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads one file at a time from FROM_URI to TO_PATH. The file is written beside TO_PATH and
 * moved into place when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as received.
 */
public class FileDownloader extends IntentService {

    static final String BROADCAST_PREFIX = "com.pelvivio.lgulestioffln.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.pelvivio.lgulestioffln.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download sends a few per second instead
     * of one per 16 KB chunk.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Volatile because onDestroy writes it on the main thread while copy reads it on the worker
     * thread.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH);
        // The body goes to a sibling file first, so the target path only ever holds a complete
        // download; every path that doesn't finish deletes it.
        final File partFile = new File(toPath + ".part");
        String error;
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // A refusal skips the download and falls through to the ERROR broadcast below,
            // carrying the HTTP status or the refused content type as its message.
            error = refusal(connection, intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES"));
            if (error == null) {
                send(broadcast(intent, "DOWNLOADING"));
                // False means the service was stopped mid-copy; true means the stream reached its
                // end.
                if (copy(intent, connection, partFile)) {
                    File file = new File(toPath);
                    // Clears any earlier file at the target so the rename can put the new one
                    // there; a failed rename becomes an IOException and so an ERROR broadcast.
                    file.delete();
                    if (!partFile.renameTo(file)) {
                        throw new IOException("Unable to move " + partFile + " to " + toPath);
                    }
                    send(broadcast(intent, "DOWNLOADED")
                            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)));
                } else {
                    // A cancelled download leaves no partial file, and its return skips the ERROR
                    // broadcast.
                    partFile.delete();
                    send(broadcast(intent, "CANCELLED"));
                }
                return;
            }
        } catch (IOException e) {
            error = e.getMessage();
        }
        // Reached only on refusal or IOException, so the .part file is removed before reporting
        // the error.
        partFile.delete();
        send(broadcast(intent, "ERROR").putExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE, error));
    }

    @Override
    public void onDestroy() {
        // Stopping the service cancels the download that is running.
        stopped = true;
        super.onDestroy();
    }

    /**
     * @return the HTTP status of a failed request, the type of a refused response, or null
     */
    private static String refusal(URLConnection connection, ArrayList<String> unacceptableMimeTypes) throws IOException {
        // Non-HTTP connections get status 0, so only the content-type check applies to them.
        int status = (connection instanceof HttpURLConnection) ? ((HttpURLConnection) connection).getResponseCode() : 0;
        if (status >= 400) {
            return "HTTP " + status;
        }
        String type = connection.getContentType();
        if ((type != null) && (unacceptableMimeTypes != null)) {
            for (String unacceptable : unacceptableMimeTypes) {
                // The response type is lowercased and matched by prefix, so an entry such as
                // audio/ would refuse every audio type; the entries themselves are compared as
                // given.
                if (type.toLowerCase().startsWith(unacceptable)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Copy the response to the file, broadcasting progress.
     * @return true when complete, false when the service was stopped first
     */
    private boolean copy(Intent intent, URLConnection connection, File file) throws IOException {
        // Is -1 when the server sends no length, in which case the bytes == total test below never
        // holds and progress is sent by time alone.
        final long total = connection.getContentLength();
        long bytes = 0;
        // Starting at zero makes the first chunk report progress at once, since elapsed time since
        // boot is far past 250 ms.
        long lastProgressTime = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            int count;
            // The stop flag is checked before each read, so a stop takes effect after at most one
            // more 16384-byte chunk.
            while (!stopped && ((count = in.read(buffer)) >= 0)) {
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.elapsedRealtime();
                // The second test forces a final report when the last chunk lands: with total
                // 1,000,000, the read that brings bytes to 1,000,000 broadcasts even if the
                // previous report was 10 ms earlier.
                if ((now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) || (bytes == total)) {
                    lastProgressTime = now;
                    send(broadcast(intent, "PROGRESS").putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes).putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
        } finally {
            in.close();
            out.close();
        }
        // The flag is read again because the loop also ends when a stop arrives just before end of
        // stream.
        return !stopped;
    }

    private Intent broadcast(Intent request, String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
                .putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH))
                .putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
