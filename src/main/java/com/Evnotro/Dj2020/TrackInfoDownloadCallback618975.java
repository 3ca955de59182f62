/*
 * Ties one AudioItem to an Audio618975. Stream info goes to showTrackInfo together with that item,
 * and errors coded -3 or -1 store their url in the Audio618975's lastBadUrl.
 */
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
    public final void onStreamInfo(final StreamInfo info) {
        // info is passed on without a null check, so any handling of null lies with showTrackInfo.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url in lastBadUrl; other codes leave it
        // unchanged.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadUrl = url;
    }
}
