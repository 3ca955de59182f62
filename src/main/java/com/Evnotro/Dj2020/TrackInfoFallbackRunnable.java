/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty, then removes dialog 3 and shows dialog 2 once the fields are set.
 */
package com.Evnotro.Dj2020;

/** Shows the track info dialog without any retrieved metadata. */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio618976 owner;
	final AudioItem audioItem;
	
	TrackInfoFallbackRunnable(Audio618976 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = audioItem.title;	
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
