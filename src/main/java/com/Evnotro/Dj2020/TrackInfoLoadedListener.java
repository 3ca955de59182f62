/*
 * Receives fetched track info, closes the progress dialog and fills the owner's track-info fields
 * from the item and the info, then opens the track-info dialog, which reads those fields.
 */
package com.Evnotro.Dj2020;

final class TrackInfoLoadedListener implements TrackInfoListener {

    TrackInfoLoadedListener(Audio618967 audio618967, AudioItem audioItem) {
    	owner = audio618967;
    	item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);	// Getting track info
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = 
			item.title;
		// A null info leaves artist, album and year as empty strings rather than the values from
		// an earlier track.
		if (info != null) {
			owner.trackInfoArtist = 
				info.artist;
			owner.trackInfoAlbum = 
				info.album;
			owner.trackInfoYear = 
				info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = 
			item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	// Show track info
	}
	
	final Audio618967 owner;
	final AudioItem item;

}
