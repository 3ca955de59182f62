/*
 * Forwards stream info for one item to the owner's showTrackInfo. Error codes -3 and -1 store the
 * failing URL in the owner's lastBadUrl, and every other code is ignored.
 */
package com.Evnotro.Dj2020;

final class TrackDownloadCallback implements StreamInfoTask.DownloadCallback {
    final Audio618962 owner;
    final AudioItem item;

    TrackDownloadCallback(Audio618962 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadUrl = url;
    }
}
