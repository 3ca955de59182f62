/*
 * Ties one AudioItem to an Audio618976. Stream info goes to showTrackInfo with that item, and
 * errors coded -3 or -1 store their url in the Audio618976's lastBadUrl.
 */
package com.Evnotro.Dj2020;

/** This is called after a successful or unsuccessful track info resolution. */
final class TrackInfoDownloadCallback618976 implements StreamInfoTask.DownloadCallback {
	final Audio618976 owner;
	final AudioItem audioItem;
	
	TrackInfoDownloadCallback618976(Audio618976 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// The item is the one given at construction; streamInfo is passed on unchecked.
		owner.showTrackInfo(audioItem, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the url. Other codes leave the earlier lastBadUrl in place.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadUrl = url;
		}
	}
}
