/*
 * Runs HTTP downloads on an IntentService worker, handling one request intent at a time in arrival
 * order and answering each with local broadcasts. onStartCommand runs on the main thread and
 * records a CANCEL's uri in the shared cancelled set at once, while the loop in copy() checks that
 * set between reads. The CANCEL intent itself reaches onHandleIntent later and removes its uri.
 * Bytes go into a .part file that is renamed onto the target only after a complete copy.
 */
package com.Evnotro.Dj2020;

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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR; each broadcast carries the extras of the request.
 * An answer whose MIME type is in UNACCEPTABLE_MIME_TYPES is refused. CANCEL stops the download
 * of its uri, running or waiting; without OVERWRITE an existing TO_PATH is kept as downloaded.
 */
public class FileDownloader extends IntentService {

    /**
     * A CANCEL intent carries only FROM_URI; it is queued like a download but never downloads
     * anything.
     */
    private static final String ACTION_CANCEL = "com.sample.dj.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.sample.dj.extra.FROM_URI";
    /**
     * Minimum gap in ms between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL = 500L;

    /** Uris cancelled by a CANCEL that the worker has not reached yet. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked at once, so that the running download sees it; the queued CANCEL then clears it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            this.cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Every request for this uri that was queued before the CANCEL has already run by now, so
        // the mark is removed here.
        if (ACTION_CANCEL.equals(intent.getAction()) || fromUri == null) {
            this.cancelled.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra("com.sample.dj.extra.TO_PATH"));
        // This request was cancelled while it waited in the queue, so it is answered as CANCELLED
        // without opening a connection.
        if (this.cancelled.contains(fromUri)) {
            broadcast("com.sample.dj.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        // Without OVERWRITE, an existing file counts as done and no request is made; only complete
        // files are ever renamed onto TO_PATH.
        if (!intent.getBooleanExtra("com.sample.dj.extra.OVERWRITE", false) && file.exists()) {
            broadcast("com.sample.dj.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        broadcast("com.sample.dj.FileDownloader.broadcast.DOWNLOADING", intent);
        // Written beside TO_PATH and renamed when complete, so TO_PATH only ever holds whole files.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet; getInputStream below sends the request, and an
            // HTTP error status there comes out as an IOException.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.sample.dj.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            InputStream in = connection.getInputStream();
            // Parameters are cut off and the type is lower-cased, e.g. "Text/HTML; charset=UTF-8"
            // becomes "text/html", so the list must hold plain lower-case types; a missing header
            // gives "".
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sample.dj.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                in.close();
                error(intent, getString(R.string.unacceptable_file_type, fromUri, type));
                return;
            }
            // getContentLength is -1 when the size is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            if (!copy(in, part, connection.getContentLength(), intent)) {
                // The partial file is removed so that a later request starts from nothing.
                part.delete();
                broadcast("com.sample.dj.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // A failed rename is turned into an IOException so it takes the same error path, which
            // deletes the part file.
            if (!part.renameTo(file)) {
                throw new IOException(file.getPath());
            }
            broadcast("com.sample.dj.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            part.delete();
            error(intent, getString(R.string.unable_to_download, fromUri, e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns above, so the connection is
                // always released.
                connection.disconnect();
            }
        }
    }

    /** Writes the body to the file with PROGRESS broadcasts; false when a CANCEL stopped it. */
    private boolean copy(InputStream in, File file, long totalBytes, Intent request) throws IOException {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        // Creates or truncates the part file; both streams are closed in finally whatever the
        // outcome, so the caller must not use in afterwards.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long lastProgress = 0;
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                // Checked before each write, so a cancel takes effect within one 8192-byte buffer;
                // the uri mark stays until the CANCEL intent is handled.
                if (this.cancelled.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                progressBytes += n;
                long now = System.currentTimeMillis();
                // Since lastProgress starts at 0, the first chunk always broadcasts, and after
                // that at most one every 500 ms; e.g. chunks at t, t+200 and t+600 broadcast at t
                // and t+600.
                if (now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    Intent progress = broadcastIntent("com.sample.dj.FileDownloader.broadcast.PROGRESS", request);
                    progress.putExtra("com.sample.dj.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.sample.dj.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    private void error(Intent request, String message) {
        Intent error = broadcastIntent("com.sample.dj.FileDownloader.broadcast.ERROR", request);
        error.putExtra("com.sample.dj.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(action, request));
    }

    /** A broadcast that carries every extra of the request it answers. */
    static Intent broadcastIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT to match, because every category of
        // an intent has to appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI, TO_PATH and any caller extras come back with the answer; extras put
        // afterwards, such as PROGRESS_BYTES, overwrite entries of the same name.
        intent.putExtras(request);
        return intent;
    }
}
