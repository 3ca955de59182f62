/*
 * Reads an asset's tags off the main thread. It passes the retriever to FileInfoTask's shared tag
 * reader and delivery, so every callback kind gets the same answer as it would for a file.
 */
package com.Evnotro.Dj2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given its open AssetFileDescriptor (closed when done), and
 * reports them as FileInfoTask does; an unreadable asset gives no info (null).
 */
final class AssetInfoTask extends ArtworkTask<AssetFileDescriptor, TrackInfo> {

    /**
     * There is one constructor per callback kind, so the compiler checks what is passed even
     * though the base stores it as Object.
     */
    AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    AssetInfoTask(TrackInfoCallbacks callback) {
        super(callback);
    }

    AssetInfoTask(ArtworkTask.MetadataCallback callback) {
        super(callback);
    }

    AssetInfoTask(ArtworkTask.Callbacks callback) {
        super(callback);
    }

    AssetInfoTask(AccessFileCallbackListener callback) {
        super(callback);
    }

    AssetInfoTask(FileInfoTask.InternetResourceCallback callback) {
        super(callback);
    }

    AssetInfoTask(FileInfoListener callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. Offset and length pick the asset's bytes out of
            // the larger file the descriptor opens.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed once either way.
            FileInfoTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        FileInfoTask.deliver(callback, info);
    }
}
