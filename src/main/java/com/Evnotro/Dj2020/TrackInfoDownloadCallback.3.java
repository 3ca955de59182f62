package com.Evnotro.Dj2020;

/** This is called after a successful or unsuccessful track info resolution. */
final class TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {
	final Audio618976 owner;
	final AudioItem audioItem;
	
	TrackInfoDownloadCallback(Audio618976 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(audioItem, streamInfo);
	}

	@Override
	public final void onResponse(String htmlBody, int responseCode) {
		// Only codes -3 and -1 keep the body. Other codes leave the earlier lastBadHtml in place.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = htmlBody;
		}
	}
}
