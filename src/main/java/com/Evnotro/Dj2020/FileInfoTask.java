/*
 * Reads an audio file's title, artist, album and year tags on a worker thread and hands them to
 * whichever of several callback kinds the task was built with. Each constructor passes its
 * callback to ArtworkTask, which keeps it in the callback field. doInBackground fills a TrackInfo
 * through MediaMetadataRetriever, and onPostExecute on the main thread routes it through deliver,
 * which picks the callback's form by instanceof. readTags, release and deliver are static, so any
 * code holding a retriever or a result can use them.
 */
package com.Evnotro.Dj2020;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of an audio file, given its path or http url; a file
 * that cannot be read gives no info (null). AssetInfoTask reports in the same forms.
 */
final class FileInfoTask extends ArtworkTask<String, TrackInfo> {

    /**
     * Audio618975's callback for files: the item (null, the task is not given it) and a StreamInfo.
     * Tags hold no stream figures, so a file read gives StreamInfo.empty(), a failure null.
     */
    interface InternetResourceCallback {
        void onResultReady(AudioItem item, StreamInfo info);
    }

    FileInfoTask(InfoCallback callback) {
        super(callback);
    }

    FileInfoTask(TrackInfoCallbacks callback) {
        super(callback);
    }

    FileInfoTask(ArtworkTask.MetadataCallback callback) {
        super(callback);
    }

    FileInfoTask(ArtworkTask.Callbacks callback) {
        super(callback);
    }

    FileInfoTask(AccessFileCallbackListener callback) {
        super(callback);
    }

    FileInfoTask(InternetResourceCallback callback) {
        super(callback);
    }

    FileInfoTask(FileInfoListener callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only an http or https prefix selects the url form, which takes a header map, here
            // empty; everything else is treated as a local path.
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released every time.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(callback, info);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag, so any of the four fields may be null.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch is needed because release() declares IOException here; a failure is only
            // logged.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Hands a file's tags (null: unreadable) to a callback in the form it takes. */
    static void deliver(Object callback, TrackInfo info) {
        // tags replaces a null info with an all-null TrackInfo, so the forms that take separate
        // strings get nulls instead of a NullPointerException.
        TrackInfo tags = info != null ? info : new TrackInfo(null, null, null, null);
        // The checks run in this order, so a callback implementing several interfaces hears only
        // through the first match. The MetadataCallback form takes title, album, artist, year,
        // while AccessFileCallbackListener takes title, artist, album, year.
        if (callback instanceof InfoCallback) {
            if (info != null) {
                ((InfoCallback) callback).onResult(info);
            } else {
                ((InfoCallback) callback).onError();
            }
        } else if (callback instanceof TrackInfoCallbacks) {
            // Audio618963 shows files through its stream dialog; tags hold no stream figures.
            if (info != null) {
                ((TrackInfoCallbacks) callback).onStreamInfoFound(null, StreamInfo.empty());
            } else {
                ((TrackInfoCallbacks) callback).onStreamError(null);
            }
        } else if (callback instanceof ArtworkTask.MetadataCallback) {
            ((ArtworkTask.MetadataCallback) callback).onResult(null, tags.title, tags.album, tags.artist, tags.year);
        } else if (callback instanceof ArtworkTask.Callbacks) {
            ((ArtworkTask.Callbacks) callback).onPostExecute(info, null);
        } else if (callback instanceof AccessFileCallbackListener) {
            ((AccessFileCallbackListener) callback).accessFileCallback(tags.title, tags.artist, tags.album, tags.year);
        } else if (callback instanceof InternetResourceCallback) {
            ((InternetResourceCallback) callback).onResultReady(null, info != null ? StreamInfo.empty() : null);
        } else if (callback instanceof FileInfoListener) {
            ((FileInfoListener) callback).onFileInfoRequestComplete(info);
        }
    }
}
