/*
 * Runs download requests one after another on the IntentService worker thread, streams each HTTP
 * body to a file and announces every stage through LocalBroadcastManager, copying the request's
 * own extras onto each broadcast. Cancelling works by time, not by request: onStartCommand runs on
 * the main thread even while a download is in progress and records when a URI was cancelled. The
 * worker compares that time with the request's TIMESTAMP before it connects and after every chunk.
 * A cancelled or failed download deletes the target file.
 */
package com.zalvorio.sitibadriah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on a worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the
 * request's extras. CANCEL is taken in onStartCommand, so it reaches a running download.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.zalvorio.sitibadriah.extra.";
    private static final String BROADCAST = "com.zalvorio.sitibadriah.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.zalvorio.sitibadriah.FileDownloader.action.CANCEL";

    /** Time of the last CANCEL per URI; it stops downloads requested (TIMESTAMP) before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP uses the current time, so it stops every request for
                // that URI made up to now.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // CANCEL is queued too (and ignored there), so the service stops after the last intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a CANCEL at 1000 stops requests stamped 900 or 1000 but not one stamped 1100; a
        // request without TIMESTAMP reads 0 and is stopped by any cancel recorded for its URI.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void send(String name, Intent extras) {
        // The action is BROADCAST plus the stage name, and the broadcast carries all extras of the
        // given intent, so receivers can tell requests apart by FROM_URI, TO_PATH and TIMESTAMP.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + name).putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file is left untouched and reported as ERROR unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + file));
            return;
        }
        HttpURLConnection connection = null;
        // Checked before connecting, so a request cancelled while still queued sends no
        // DOWNLOADING and goes straight to CANCELLED.
        boolean cancelled = isCancelled(fromUri, timestamp);
        try {
            if (!cancelled) {
                send("DOWNLOADING", intent);
                // A URL whose connection is not an HttpURLConnection makes this cast throw, and
                // the catch below reports it as ERROR.
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut off and the type is lower-cased before comparing, e.g.
                // "Audio/MPEG; charset=x" is looked up as "audio/mpeg", so entries in the list
                // have to be lower case.
                if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type: " + type);
                }
                // -1 when the server sends no length; it is forwarded unchanged as TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long lastProgressTime = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // The update step checks for a cancel after each written chunk, so a cancel
                    // stops the download within one 8192-byte buffer.
                    for (int count; !cancelled && (count = in.read(buffer)) > 0; cancelled = isCancelled(fromUri, timestamp)) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // One PROGRESS every 250 ms at most; because lastProgressTime starts at 0
                        // the first chunk always reports, while the final bytes may go unreported
                        // before DOWNLOADED.
                        if (System.currentTimeMillis() - lastProgressTime >= 250) {
                            lastProgressTime = System.currentTimeMillis();
                            send("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                    .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                        }
                    }
                }
            }
            if (cancelled) {
                // Removes the partial file; it also runs when the request was cancelled before
                // anything was written, deleting whatever file is at TO_PATH.
                file.delete();
                send("CANCELLED", intent);
            } else {
                send("DOWNLOADED", intent);
            }
        } catch (Exception e) {
            // Any exception, checked or unchecked, removes the partial file; the message falls
            // back to the exception's toString when getMessage is null.
            file.delete();
            send("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
