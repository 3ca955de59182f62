package com.Evnotro.Dj2020;

final class TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {

	TrackInfoDownloadCallback(Audio618967 audio618967, AudioItem audioItem) {
		this.owner = audio618967;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only failure codes -3 and -1 keep the url in lastBadUrl. Other failures are
		// dropped silently.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadUrl = url;
		}
	}
	
	final Audio618967 owner;
	final AudioItem item;

}
