package com.Evnotro.Dj2020;

/** This is called when metadata is retrieved. */
final class TrackInfoResultListener implements TrackInfoListener {
	final Audio618976 owner;
	final AudioItem audioItem;
	
	TrackInfoResultListener(Audio618976 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year blank instead of null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// The fields are filled first, so the dialog shown below reads the new values.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
