/*
 * Fetches a stream server's status page, parses its comma-separated figures into a StreamInfo, and
 * hands the result to the callback the task was built with. doInBackground keeps only the
 * protocol, host and port of the given url, reads the whole body and passes the text to parse. A
 * status other than 200, an IOException or text that cannot be parsed all yield null.
 * onPostExecute then tests the callback's runtime type in a fixed order, so a callback
 * implementing several of these interfaces is served by the first match only, and one matching
 * none gets nothing.
 */
package com.Evnotro.Dj2020;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (/7.html) of a stream's server, given the stream's url, and
 * reports its figures as a StreamInfo; a page that cannot be read or parsed gives no info (null).
 */
final class StreamInfoTask extends ArtworkTask<String, StreamInfo> {

    /** One-method callback (Audio618964, Audio618972): null info means the page could not be read. */
    interface StreamInfoCallback {
        void onResult(StreamInfo info);
    }

    /** Implemented by the track-info helpers: errorCode -3 or -1 makes them remember the url. */
    interface DownloadCallback {
        void onStreamInfo(StreamInfo info);

        void onError(String url, int errorCode);
    }

    /** Audio618975's callback: the item (null, the task is not given it) and the info or null. */
    interface InternetStreamCallback {
        void onStreamResultReady(AudioItem item, StreamInfo info);
    }

    StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    StreamInfoTask(TrackInfoCallbacks callback) {
        super(callback);
    }

    StreamInfoTask(StreamInfoCallback callback) {
        super(callback);
    }

    StreamInfoTask(ArtworkTask.Callbacks callback) {
        super(callback);
    }

    StreamInfoTask(InternetStreamCallback callback) {
        super(callback);
    }

    StreamInfoTask(StreamInfoListener callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first url is used.
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // Both limits are 10 seconds. A silent server therefore ends in a
            // SocketTimeoutException, which is an IOException and gives null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A SHOUTcast v1 server sends the status page only to browsers, others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 returns null before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until end of stream. The text is decoded only once the page is
            // complete, so a multibyte UTF-8 character split between chunks stays whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, including the early returns and the caught exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page's text is currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
     * bitrate,songtitle inside html and body tags; the song title may itself hold commas.
     */
    static StreamInfo parse(String page) {
        // Tags are stripped and the text trimmed before splitting. The limit of 7 keeps the
        // title's own commas in the last field: "<html><body>3,1,10,100,5,128,A, B</body></html>"
        // gives 3, 1, 10, 100, 5, 128 and "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the text is not the expected status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Each number is trimmed before parsing, so spaces around commas are accepted. An
            // empty or non-numeric field gives null, while the title is kept as it is.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Only InfoCallback and TrackInfoCallbacks get separate success and failure calls.
        // TrackInfoCallbacks receives a null item. The other callback kinds receive info as it is,
        // which may be null.
        if (callback instanceof InfoCallback) {
            if (info != null) {
                ((InfoCallback) callback).onResult(info);
            } else {
                ((InfoCallback) callback).onError();
            }
        } else if (callback instanceof TrackInfoCallbacks) {
            if (info != null) {
                ((TrackInfoCallbacks) callback).onStreamInfoFound(null, info);
            } else {
                ((TrackInfoCallbacks) callback).onStreamError(null);
            }
        } else if (callback instanceof StreamInfoCallback) {
            ((StreamInfoCallback) callback).onResult(info);
        } else if (callback instanceof ArtworkTask.Callbacks) {
            ((ArtworkTask.Callbacks) callback).onPostExecute(info, null);
        } else if (callback instanceof InternetStreamCallback) {
            ((InternetStreamCallback) callback).onStreamResultReady(null, info);
        } else if (callback instanceof StreamInfoListener) {
            ((StreamInfoListener) callback).onStreamInfoRequestComplete(info);
        }
    }
}
