/*
 * Binds one AudioItem to an Audio618963 so that a StreamInfoTask.DownloadCallback result reaches
 * it. Info goes to onTrackInfoLoaded together with that item, and errors coded -3 or -1 store the
 * failing url in the Audio618963's lastBadUrl.
 */
package com.Evnotro.Dj2020;

final class TrackInfoDownloadCallback618963 implements StreamInfoTask.DownloadCallback {

final Audio618963 outer;
    final AudioItem item;

    TrackInfoDownloadCallback618963(final Audio618963 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
	public final void onStreamInfo(final StreamInfo result) {
		// The item is the one fixed at construction; the result does not carry it.
		outer.onTrackInfoLoaded(this.item, result);
	}

    @Override
	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 keep the url; any other error leaves lastBadUrl unchanged.
		if (errorCode == -3 || errorCode == -1)
			outer.lastBadUrl = url;
	}
    }
