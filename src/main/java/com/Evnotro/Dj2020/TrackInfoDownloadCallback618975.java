package com.Evnotro.Dj2020;

/**
 * Download callback bound to one item; it forwards the resolved file to showTrackInfo.
 */
final class TrackInfoDownloadCallback618975 implements StreamInfoTask.DownloadCallback {
    final Audio618975 audio;
    final AudioItem item;

    TrackInfoDownloadCallback618975(final Audio618975 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo downloadResult) {
        audio.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String path, int mediaType) {
        // Only media types -3 and -1 record the path in lastBadHtml; other types leave it
        // unchanged.
        if (mediaType == -3 || mediaType == -1)
            audio.lastBadHtml = path;
    }
}
