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
		outer.onTrackInfoLoaded(this.item, result);
	}

    @Override
	public final void onError(final String html, final int status) {
		// Only statuses -3 and -1 keep the HTML; any other error leaves lastBadHtml unchanged.
		if (status == -3 || status == -1)
			outer.lastBadHtml = html;
	}
    }
